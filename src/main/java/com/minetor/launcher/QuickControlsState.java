/*
 * Holds the quick-control state. Each control has a Boolean or Integer value where null means not
 * yet known, a flag for whether it can be changed now, and a reason text that starts as a waiting
 * message. The methods map string IDs onto these fields.
 */
package com.minetor.launcher;

public final class QuickControlsState {
    public Boolean autoHoldEnabled;
    public boolean canSetAutoHold;
    public String autoHoldReason = "Ожидание данных";

    public Boolean creepEnabled;
    public boolean canSetCreep;
    public String creepReason = "Ожидание данных";

    public Boolean hdcEnabled;
    public boolean canSetHdc;
    public String hdcReason = "Ожидание данных";

    public boolean canExtendHandles;
    public String handlesReason = "Ожидание данных";

    public boolean hasSteering;
    public Integer steeringMode;
    public boolean canSetSteering;
    public String steeringReason = "Ожидание данных";

    public boolean hasEsp;
    public Integer espMode;
    public boolean canSetEsp;
    public String espReason = "Ожидание данных";
    public String espOffReason = "Ожидание данных";

    public String pendingAction;

    /**
     * Only the three toggles carry an on/off value; any other ID, including handles,
     * steering-assist and esp, gives null.
     */
    public Boolean enabled(String id) {
        return "auto-hold".equals(id) ? autoHoldEnabled : "creep".equals(id) ? creepEnabled
                : "hdc".equals(id) ? hdcEnabled : null;
    }

    /**
     * An unknown ID gives an empty string, and espOffReason is never returned here.
     */
    public String reason(String id) {
        return "auto-hold".equals(id) ? autoHoldReason : "creep".equals(id) ? creepReason
                : "hdc".equals(id) ? hdcReason : "handles".equals(id) ? handlesReason
                : "steering-assist".equals(id) ? steeringReason : "esp".equals(id) ? espReason : "";
    }

    /**
     * An unknown ID counts as available, because the final branch is true for every ID except esp.
     */
    public boolean available(String id) {
        return "auto-hold".equals(id) ? canSetAutoHold : "creep".equals(id) ? canSetCreep
                : "hdc".equals(id) ? canSetHdc : "handles".equals(id) ? canExtendHandles
                : "steering-assist".equals(id) ? canSetSteering : !"esp".equals(id) || canSetEsp;
    }
}
