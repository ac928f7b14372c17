/*
 * Shows a grid question as a table of row labels against column labels, with a check box or radio
 * button in each cell, and turns the ticks into a composite answer packet. All selection state
 * lives in checkedItems as "row.column" strings. A click goes through itemSelected, which updates
 * that list and then re-syncs only the buttons of the affected table row via updateItemUI.
 * createContentView must run before any click so that tableRows is filled in the same order as
 * getRows. Saved answers loaded through setInitialValueFromAnswerPacket before the view is built
 * appear as checked buttons.
 */
package com.dorvovik.ui.controller.grid;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvovik.MidpResource;
import com.dorvovik.Script;
import com.dorvovik.content.GridChoiceItem;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.StyleClass;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.ui.TextProperties;
import com.dorvovik.ui.controller.InputViewController;
import com.dorvovik.ui.controller.Re4ctorViewController;

import java.util.ArrayList;

public class GridQuestionViewController extends Re4ctorViewController implements InputViewController {
	
	protected String answerCmd = null;
	/**
	 * Null until createContentView runs; index 0 is the column-header row and index i+1 is grid
	 * row i.
	 */
	private ArrayList<TableRow> tableRows = null;
	/**
	 * Holds "row.column" ids with no duplicates, in the order they were checked; this order is the
	 * order of values in each row's answer string.
	 */
	private ArrayList<String> checkedItems = new ArrayList<String>();
	
	public void initController() {
		getGridQuestionObject().randomizeAndSort(getSection().getReactorController(), this);
	}
	
	
	public boolean currentScreenSupportsInlineTitle()
	{
		return true;
	}
		
		
	public GridQuestion getGridQuestionObject() {
		// Yields null when the content object is not a GridQuestion; the methods below use the
		// result directly, so they expect grid content.
		return contentObject instanceof GridQuestion ? (GridQuestion)contentObject : null;
	}
	
	
	/**
	 * Builds the grid: a header row with the column labels, then one row per grid row
	 * with a check box or radio button per column, wrapped in a scroll view.
	 *
	 *  @return    the content view
	 */
	public View createContentView() {
		tableRows = new ArrayList<TableRow>();
		
		TableLayout table = new TableLayout(getContext());
		table.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		//Add the header
		TableRow.LayoutParams header_prms = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		header_prms.weight = 1;
		// A span of 100 lets the title cell stretch across every column of any grid with fewer
		// than 100 columns.
		header_prms.span = 100;
		table.addView(this.createInlineTitleView(), header_prms);
		
		TableRow.LayoutParams content_params_first_col = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams content_params = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		// Zero width plus weights share the row by ratio: the label column gets weight 2 and each
		// choice column weight 1, so with three columns the labels take 2/5 of the width.
		content_params_first_col.width = 0;
		content_params_first_col.weight = 2f;
		content_params_first_col.gravity = Gravity.CENTER_VERTICAL;
		content_params.width = 0;
		content_params.weight = 1f;
		content_params.gravity = Gravity.BOTTOM;
		
		TableRow current_row;
		TextProperties textprops;
		ViewGroup.LayoutParams cell_layout;
		
		//Add the columns
		current_row = new TableRow(getContext());
		
		// This top-left cell is styled but gets no text, so the column labels sit above the button
		// columns.
		TextView tv = new TextView(getContext(), null);
		tv.setLayoutParams(content_params);
		
		String style_class = getStyleClass();
		
		// One TextProperties object styles every label in the grid, headers and row labels alike.
		textprops = reactorSection.getStyleFont("txt-font", style_class, new TextProperties());
		textprops.setTextColor(reactorSection.getStyleColor("txt-clr", style_class, Color.BLACK));
		textprops.setOnTextView(tv);
		tv.setHorizontallyScrolling(false);
		current_row.addView(tv, content_params_first_col);
		
		TableLayout.LayoutParams row_prms = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT);
		
		for (GridChoiceItem item : getGridQuestionObject().getColumns()) {
			tv = new TextView(getContext(), null);
			tv.setLayoutParams(content_params);
			textprops.setOnTextView(tv);
			tv.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			tv.setPadding(4, 4, 4, 4);
			tv.setHorizontallyScrolling(false);
			tv.setText(item.getLabel());
			LinearLayout header_wrapper = new LinearLayout(getContext());
			header_wrapper.addView(tv);
			header_wrapper.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			current_row.addView(header_wrapper, content_params);
		}
		current_row.setLayoutParams(row_prms);
		table.addView(current_row, row_prms);
		// The header row goes in first, so grid rows start at index 1 in tableRows.
		tableRows.add(current_row);
		
		//Add rows
		for (final GridChoiceItem row : getGridQuestionObject().getRows()) {
			current_row = new TableRow(getContext());
			current_row.setGravity(Gravity.LEFT);
			
			tv = new TextView(getContext());
			tv.setLayoutParams(content_params);
			textprops.setOnTextView(tv);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tv.setPadding(8, 4, 4, 4);
			tv.setHorizontallyScrolling(false);
			tv.setText(row.getLabel());
			// The minimum height is four times the font point size, scaled to pixels, which leaves
			// room for a button beside a short label.
			tv.setMinHeight(StyleClass.getScaledFontSizePixelValue(textprops.getPointSize() * 4.0f));
			current_row.addView(tv, content_params_first_col);
			
			for (final GridChoiceItem column_item : getGridQuestionObject().getColumns()) {
				CompoundButton cib;
				// In a multi-choice grid, exclusive columns still get radio buttons; a
				// single-choice grid uses radio buttons throughout.
				if (getGridQuestionObject().isMultiChoice() && !column_item.isExclusive()) {
					cib = new CheckBox(getContext());
				} else {
					cib = new RadioButton(getContext());
				}
				cib.setClickable(true);
				// The initial state comes from checkedItems, so answers restored before the view
				// is built show as ticked.
				cib.setChecked(getCheckedState(getItemId(row.getId(), column_item.getId())));
				
				cell_layout = new TableRow.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				((TableRow.LayoutParams)cell_layout).gravity = Gravity.CENTER;
				// A click listener is used instead of a checked-change listener: whatever state
				// the button toggles itself to is overwritten when updateItemUI re-reads
				// checkedItems.
				cib.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						itemClicked(row.getId(), column_item.getId());
					}
				});
				
				LinearLayout checkbox_wrapper = new LinearLayout(getContext());
				checkbox_wrapper.addView(cib);
				checkbox_wrapper.setGravity(Gravity.CENTER);
				
				// Zero width with weight 1 gives every button cell the same share as its header
				// cell.
				cell_layout.width = 0;
				((TableRow.LayoutParams)cell_layout).weight = 1.0f;
				current_row.addView(checkbox_wrapper, cell_layout);
			}
			table.addView(current_row);
			tableRows.add(current_row);
		}
		
		
		ScrollView scrollview = new ScrollView(getContext());
		// The bottom padding is twice the scaled point size.
		table.setPadding(10, 10, 10, StyleClass.getScaledFontSizePixelValue(textprops.getPointSize() * 2.0f));
		scrollview.addView(table, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		return scrollview;
	}
	
	public void revalidate() {
		super.revalidate();
	}
	
	public void itemClicked(String row_id, String column_id) {
		itemSelected(row_id, column_id);
	}
	
	public void itemSelected(String row_id, String column_id) {
		GridChoiceItem[] column_items = getGridQuestionObject().getColumns();
		if (getGridQuestionObject().isMultiChoice()) {
			String selected_item_id = getItemId(row_id, column_id);
			// In multi-choice mode a click toggles, so clicking a checked cell unchecks it.
			boolean set_checked = !this.getCheckedState(selected_item_id);
			
			if (set_checked) {
				// The row is cleared first when the new cell is exclusive or an exclusive cell is
				// already checked. With columns A, B and exclusive X: if A and B are checked,
				// clicking X clears both and checks X; if X is checked, clicking A clears X and
				// checks A.
				boolean unselect_all = false;
				
				for (GridChoiceItem column_item : column_items) {
					String item_id = getItemId(row_id, column_item.getId());
					if (column_item.isExclusive() && (item_id.equals(selected_item_id) || getCheckedState(item_id))) {
						unselect_all = true;
					}
				}
							
				if (unselect_all) {
					for (GridChoiceItem column_item : column_items) {
						String item_id = getItemId(row_id, column_item.getId());
						setCheckedState(item_id, false);
					}
				}
			}
			// Unchecking never clears the other cells in the row.
			setCheckedState(selected_item_id, set_checked);
			updateItemUI(row_id);
		} else {
			// In single-choice mode exactly the clicked column ends up checked, so clicking a
			// checked cell again keeps it checked.
			for (GridChoiceItem column_item : column_items) {
				String item_id = getItemId(row_id, column_item.getId());
				setCheckedState(item_id, column_id.equals(column_item.getId()));
			}
			updateItemUI(row_id);
		}
	}
	
	
	public void resourceLoaded(MidpResource rs) {
		super.resourceLoaded(rs);
	}
	
	private void updateItemUI(final String row_id) {
		// Finds the row's position in getRows, which matches its table position because
		// createContentView adds rows in the same order.
		int row_index = 0;
		for (GridChoiceItem row : getGridQuestionObject().getRows()) {
			if (row.getId().equals(row_id)) {
				break;
			}
			row_index++;
		}
		GridChoiceItem[] column_items = getGridQuestionObject().getColumns();
		// table row 0 holds the column headers
		TableRow row = tableRows.get(row_index + 1);
		int cell_count = row.getChildCount();
		// Cell 0 is the row label, so cell i holds the button for column i-1.
		for (int i = 1; i < cell_count; i++) {
			CompoundButton button = null;
			// Accepts either a bare button or a wrapper holding one button; createContentView
			// always builds the wrapped form.
			if (row.getChildAt(i) instanceof CompoundButton) {
				button = (CompoundButton) row.getChildAt(i);
			} else if (row.getChildAt(i) instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup)row.getChildAt(i);
				if (vg.getChildCount() == 1 && vg.getChildAt(0) instanceof CompoundButton) {
					button = (CompoundButton)vg.getChildAt(0);
				}
			}
			
			if (button != null) {
				String item_id = getItemId(row_id, column_items[i-1].getId());
				button.setChecked(getCheckedState(item_id));
			}
		}
	}
	
	/**
	 * Checking an already checked id or unchecking an unchecked one changes nothing, which keeps
	 * the list free of duplicates.
	 */
	public void setCheckedState(String item_id, boolean checked) {
		if (checked) {
			if (!getCheckedState(item_id)) {
				checkedItems.add(item_id);
			}
		} else {
			if (getCheckedState(item_id)) {
				checkedItems.remove(item_id);
			}
		}
	}
	public boolean getCheckedState(String item_id) {
		return checkedItems.contains(item_id);
	}
	
	private String getItemId(String row_id, String column_id) {
		// For example, row "r1" and column "c2" give "r1.c2"; the answer code later splits on this
		// prefix.
		return row_id + "." + column_id;
	}
	
	/**
	 * 
	 *  @return    the answer packet
	 */
	public AnswerPacket getAnswerPacket() {
		return getAnswerPacket(reactorSection.getId());
	}
	
	public AnswerPacket getAnswerPacket(String section_id) {
		// Collects one packet per answered row, so unanswered rows are left out rather than sent
		// empty.
		ArrayList<AnswerPacket> aps = new ArrayList<AnswerPacket>();
		
		for (GridChoiceItem item : getGridQuestionObject().getRows()) {
			String row_id = item.getId();
			AnswerPacket ap = getRowAnswerPacket(section_id, row_id);
			if (ap != null) {
				aps.add(ap);
            }
		}
		
		// Add type packet
		aps.add(new AnswerPacket(section_id, "type", getGridQuestionObject().getGridType()));
		
		// The outer packet is keyed by the grid's own id and wraps the row packets followed by the
		// type packet.
		AnswerPacket ap = new AnswerPacket(
				section_id,
				getGridQuestionId(), aps.toArray(new AnswerPacket[aps.size()]));
		System.out.println(ap.toString());
		return ap;
	}

	public AnswerPacket getRowAnswerPacket(String section_id, String row_id) {
		// For checkedItems ["r1.c2","r2.c1","r1.c3"] and row r1 this builds "c2,c3" under the id
		// "<gridId>.r1"; a row with nothing checked yields null.
		StringBuffer answer_string = new StringBuffer();
		String row_prefix = row_id + ".";
		for (String s : checkedItems) {
			if (s.startsWith(row_prefix)) {
				if (answer_string.length() > 0) {
					answer_string.append(',');
				}
				answer_string.append(s.substring(row_prefix.length()));
			}
		}
		return answer_string.length() == 0 ? null : new AnswerPacket(section_id,
				getGridQuestionId() + "." + row_id, answer_string.toString());
	}
	
	public String getGridQuestionId() {
		// Reads the id straight from the question's XML element; row packet ids are built from it.
		return getGridQuestionObject().xmlElement.getAttribute("id");
	}
	
	/**
	 * Unless the response is optional, checks that every row of the grid has an answer.
	 * 
	 *  @return    true if valid, false otherwise
	 */
	public boolean validateAnswer(boolean show_message) {
		boolean valid = true;
		// Optional grids are always valid; otherwise each row needs at least one checked cell.
		if (!getGridQuestionObject().isOptionalResponse()) {
			for (GridChoiceItem row_item : getGridQuestionObject().getRows()) {
				String row_id_prefix = row_item.getId() + ".";
				boolean row_has_answer = false;
				for (String s : checkedItems) {
					if (s.startsWith(row_id_prefix)) {
						row_has_answer = true;
						break;
					}
				}
				if (!row_has_answer) {
					if (show_message) {
						String alert;
						if (getGridQuestionObject().isMultiChoice()) {
							alert = reactorSection.getStyleString("multi-grid-must-select-txt", getStyleClass(),
									"Please select at least one answer for every row"); 
						} else {
							alert = reactorSection.getStyleString("single-grid-must-select-txt", getStyleClass(),
									"Please select an answer for every row"); 
						}
						Toast.makeText(getContext(), alert, Toast.LENGTH_SHORT).show();
					}
					valid = false;
					// Stops at the first unanswered row, so at most one toast is shown.
					return valid;
				}
			}
		}
		return valid;
	}
	/**
	 * 
	 *  @param ap    the answer packet whose row answers become the checked items
	 */
	public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
		// Packets that are not composite leave the current selection as it is.
		if (ap.getType() == AnswerPacket.TYPE_COMPOSITE) {
			// The restored answer replaces any earlier selection instead of merging with it.
			checkedItems.clear();
			
			// For grid id "q1" the prefix "q1." has length 3, so the sub-packet id "q1.r2" yields
			// row "r2".
			int row_answer_prefix_length = (getGridQuestionId() + ".").length();
			
			for (AnswerPacket sap : ap.ansPackets) {
				// The "type" packet is no row answer.
				if (!sap.answerId.startsWith(getGridQuestionId() + ".")) continue;
				// The value "c2,c3" for row r2 restores "r2.c2" and "r2.c3", which reverses
				// getRowAnswerPacket.
				String[] values = sap.inputAnswer.split(",");
				for (final String s : values) {
					String row_id = sap.answerId.substring(row_answer_prefix_length);
					checkedItems.add(row_id + "." + s);
				}
			}
		}
	}
	
	
	/**
	 * 
	 *  @param target    the id of the content object we want to invoke
	 */
	public void invokeTarget(String target)
	{
		// The "answer" macro checks the answer and shows a message if it fails, and sends only
		// when every required row has an answer; every other target is passed to the superclass.
		if(Script.isMacro(target, "answer")) {
			if (validateAnswer(true)) {
				getSection().getReactorController().sendPacket(getAnswerPacket());
			}
		} else {
			super.invokeTarget(target);
		}
	}
	
}
