package com.pelbetor.seattle.util;

/**
 * Enum to encapsulate the run AppMode used for application configuration and
 * tuning.
 */
public enum AppMode
{
    /**
     * Each constant has a fixed display name for selection screens; name() and valueOf still use
     * DEV, TEST, PROD and OFFLINE.
     */
    DEV("Development"),
    TEST("Test"),
    PROD("Production"),
    OFFLINE("Offline");

    private String mDisplayName;

    private AppMode(String displayName)
    {
        mDisplayName = displayName;
    }

    /**
     * Retrieve the display name for the target runmode
     * whose string value is displayable on selection screens.
     * @return the display name for the runmode
     */
    public String getDisplayName()
    {
        return mDisplayName;
    }
}
