/*
 * Application subclass that fills the shared Re4ctorConfig with this app's settings and registers
 * four plugins after the base initialization.
 */
package com.evbevia.tnsls;

import com.drabevan.compass.dbcache.LSDBCachePlugin;
import com.drabevan.lc.LumiCompassLibPlugin;
import com.evbevia.reactor.clientloglib.ClientLogLibPlugin;
import com.evbevia.reactor.locationservicelib.LocationServiceLibPlugin;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.Re4ctorConfig;
import com.dorvovik.ui.ReactorButton;

public class TNSLSApplication extends Re4ctorApplication {
	public static final String DOMAIN = "lumi_survey";
	public static final String SERVER_ADDRESS = "survey.example";
	public static final String ENTRY_SECTION = "2";
	public static final boolean RESOURCE_CACHE_USES_SD_CARD = false;
	
	public static Re4ctorConfig tnsConfig = new Re4ctorConfig(DOMAIN, SERVER_ADDRESS);
	{
	    // Instance initializer: it runs on every construction of this class, writes into the
	    // static config object and sets the button color.
	    tnsConfig.resourceCacheUsesSDCard = RESOURCE_CACHE_USES_SD_CARD;    
	    tnsConfig.statusBarEnabled = true;
            tnsConfig.useCompactCheckboxes = true;
	    tnsConfig.entrySection = ENTRY_SECTION;
            tnsConfig.setSocketConnectTimeout(5000);
	    tnsConfig.enableCompassControlMenu();
	    
        tnsConfig.cleanResourceCacheOnAppUpdate = true;

        ReactorButton.setButtonBkgColor(R.color.button_bg_color);

	}
	
	@Override
	public Re4ctorConfig getRe4ctorConfig() {
		return tnsConfig;
	}
	
	@Override
	public void onCreate() {
		// currentApp is set before the base startup, since code such as AnswerStorage reaches the
		// application through it.
		currentApp = this;
		super.superOnCreate();
	}

	@Override
	public void initRe4ctor() {
		// Base initialization runs first; the plugins are registered afterwards, in this order.
		super.initRe4ctor();
		
		// Register plugins
		registerPlugin(new LumiCompassLibPlugin());
		registerPlugin(new LocationServiceLibPlugin());
		registerPlugin(new LSDBCachePlugin());
		registerPlugin(new ClientLogLibPlugin());
	}

}
