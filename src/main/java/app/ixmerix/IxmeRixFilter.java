package app.ixmerix;

import java.util.ArrayList;

import data.ItemList;
import data.ConfigItem;

import session.SessionManager;

import config.ConfigKeys;

public class IxmeRixFilter {

    // Drops the settings entry when the current user may not manage the live house,
    // and the report entry when they may.
    public static void filterIxmeRixItems(ItemList itemList) {
        // Read once, so every access check uses the same session.
        String sessionKey = SessionManager.getInstance().getSessionKey();

        // Same list object as itemList.configItems, so the removals below change the caller's
        // request in place.
        ArrayList<ConfigItem> configItems = itemList.configItems;
        // A null or empty list leaves the request unchanged.
        if(configItems != null && configItems.size() > 0) {
            for (int i = 0; i < configItems.size(); i++) {
                if (ConfigKeys.getString("LIVE_HOUSE_SET").equals(configItems.get(i).getKey()) && !IxmeRixAccess.getInstance().hasManageAccess(sessionKey)) {
                    itemList.configItems.remove(i);
                }
                else if (ConfigKeys.getString("LIVE_HOUSE_REPORT").equals(configItems.get(i).getKey()) && IxmeRixAccess.getInstance().hasManageAccess(sessionKey)) {
                    itemList.configItems.remove(i);
                }
            }
        }
    }
}
