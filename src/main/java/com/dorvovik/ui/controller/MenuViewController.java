package com.dorvovik.ui.controller;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorvovik.MidpResource;
import com.dorvovik.ReactorController;
import com.dorvovik.ResourceFileStore;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TargetedMenuItem;
import com.dorvovik.survey.SurveyListController;
import com.dorvovik.ui.view.MenuItemView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A menu: one MenuItemView per slot; tapping a row invokes the slot's target.
 */
public class MenuViewController extends Re4ctorViewController {

	/** A row of the menu: the slot (target) and its menu item object. */
	public class MenuViewItem {
		public TargetedMenuItem targetedMenuItem;
		public MenuItem menuItem;

		public MenuViewItem(TargetedMenuItem targeted_menu_item, MenuItem menu_item) {
			targetedMenuItem = targeted_menu_item;
			menuItem = menu_item;
		}

		public MenuItem getMenuItem() {
			return menuItem;
		}
	}

	/** Rows that have a reuse id, by menu item id, for the next build of the menu. */
	private HashMap<String, MenuItemView> reusableViews = new HashMap<String, MenuItemView>();

	/** Image resources the rows wait for; when one arrives the menu is rebuilt. */
	private ArrayList<String> pendingImages = new ArrayList<String>();

	/**
	 * The survey list is built anew each time it shows: the surveys listed and the geo item's
	 * state change while other screens show.
	 */
	public View getView() {
		if (SurveyListController.LIST_MENU_ID.equals(contentObject.objectId)) {
			SurveyListController slc = (SurveyListController)reactorSection.getReactorController().getRegisteredPlugin(SurveyListController.class);
			contentObject = slc.createSurveyListMenu(reactorSection);
			view = null;
		}
		return super.getView();
	}

	public View createContentView() {
		ReactorController rc = reactorSection.getReactorController();
		List<MenuViewItem> items = new ArrayList<MenuViewItem>();
		for (TargetedMenuItem tmi : ((Menu)contentObject).menuItems) {
			ContentObject mi = reactorSection.getObject(tmi.itemId);
			if (mi instanceof MenuItem) {
				items.add(new MenuViewItem(tmi, (MenuItem)mi));
			}
		}
		// Plug-ins may insert rows into the survey list menu (e.g. the geo menu item).
		if (SurveyListController.LIST_MENU_ID.equals(contentObject.objectId)) {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("mvc", this);
			data.put("menu_view_items", items);
			data.put("compass_survey_list_controller", rc.getRegisteredPlugin(SurveyListController.class));
			rc.getHookManager().throwHook("compassCreateSurveListMenuItem", data);
		}
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		pendingImages.clear();
		HashMap<String, MenuItemView> reused = new HashMap<String, MenuItemView>();
		for (final MenuViewItem item : items) {
			MenuItem mi = item.menuItem;
			String style_class = mi.itemStyle == null || mi.itemStyle.length() == 0 ? getStyleClass() : mi.itemStyle;
			MenuItemView item_view = reusableViews.get(mi.objectId);
			if (item_view != null && item_view.getParent() != null) {
				((ViewGroup)item_view.getParent()).removeView(item_view);
			}
			// A kept view stays only while the hook marks it reusable again; else the item gets a new view.
			if (item_view == null || !throwItemViewCreated(item, item_view)) {
				item_view = new MenuItemView(getContext(), loadImage(mi.itemImage), reactorSection.getCompiledText(mi.itemLabel),
						reactorSection.getCompiledText(mi.itemText), getTextProperties(style_class));
				throwItemViewCreated(item, item_view);
			}
			item_view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!"true".equals(item.menuItem.getProperty("disabled"))) {
						invokeTarget(item.targetedMenuItem.target);
					}
				}
			});
			if (item_view.getReuseId() != null) {
				reused.put(mi.objectId, item_view);
			}
			layout.addView(item_view);
		}
		reusableViews = reused;
		return layout;
	}

	/** Throws "menuItemViewCreated" for the view; true when the hook marked it reusable. */
	private boolean throwItemViewCreated(MenuViewItem item, MenuItemView item_view) {
		item_view.setReuseId(null);
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("menu_view_item", item);
		data.put("item_view", item_view);
		reactorSection.getReactorController().getHookManager().throwHook("menuItemViewCreated", data);
		return item_view.getReuseId() != null;
	}

	/** The image of a resource id from the resource cache; a missing one is fetched. */
	private android.graphics.Bitmap loadImage(String res_id) {
		if (res_id == null || res_id.length() == 0) {
			return null;
		}
		File f = ResourceFileStore.getResourceFile(res_id);
		if (f.exists()) {
			return BitmapFactory.decodeFile(f.getAbsolutePath());
		}
		pendingImages.add(res_id);
		reactorSection.getReactorController().loadResource(res_id, null);
		return null;
	}

	public void resourceLoaded(MidpResource rs) {
		super.resourceLoaded(rs);
		if (pendingImages.contains(rs.getResourceId())) {
			revalidate();
		}
	}
}
