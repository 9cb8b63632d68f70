/*
 * Describes one navigation entry: icon and title resources, a size, a count, a position, how it
 * opens, and the activity class, URL and request code it opens with. The shorter constructors
 * chain to the ten-argument one, supplying Size.REGULAR and request code 0 where they are not
 * given. That constructor forces count 0 and newTask true for the ACTIVITY, EXTERNAL and BROWSER
 * modes. After construction, only the count can change.
 */
package com.dorlenix.birdsinfo.model;

public class NavItem {
    private Class<?> activityClass;
    private boolean newTask;
    private OpenMode mode;
    private int position;
    private int requestCode;
    private Size size;
    private String url;
    private int count;
    private int iconRes;
    private int titleRes;

    /**
     * The constructor treats ACTIVITY, EXTERNAL and BROWSER alike. FRAGMENT, CALLBACK_ACTIVITY and
     * PARENT keep the count and newTask values that are passed in.
     */
    public enum OpenMode {
        FRAGMENT,
        ACTIVITY,
        CALLBACK_ACTIVITY,
        EXTERNAL,
        PARENT,
        BROWSER
    }

    public enum Size {
        LARGE,
        REGULAR,
        SMALL
    }

    /**
     * Leaves mode, size, activity class and url null, and every number 0.
     */
    public NavItem() {
    }

    /**
     * Same as the nine-argument constructor with Size.REGULAR, and so ends with request code 0.
     */
    public NavItem(int iconRes, int titleRes, int count, boolean newTask, int position, OpenMode mode, Class<?> activityClass, String url) {
        this(iconRes, Size.REGULAR, titleRes, count, newTask, position, mode, activityClass, url);
    }

    /**
     * Same as the ten-argument constructor with Size.REGULAR.
     */
    public NavItem(int iconRes, int titleRes, int count, boolean newTask, int position, OpenMode mode, Class<?> activityClass, String url, int requestCode) {
        this(iconRes, Size.REGULAR, titleRes, count, newTask, position, mode, activityClass, url, requestCode);
    }

    /**
     * Chains on with request code 0.
     */
    public NavItem(int iconRes, Size size, int titleRes, int count, boolean newTask, int position, OpenMode mode, Class<?> activityClass, String url) {
        this(iconRes, size, titleRes, count, newTask, position, mode, activityClass, url, 0);
    }

    public NavItem(int iconRes, Size size, int titleRes, int count, boolean newTask, int position, OpenMode mode, Class<?> activityClass, String url, int requestCode) {
        this.iconRes = iconRes;
        this.size = size;
        this.titleRes = titleRes;
        this.mode = mode;
        // ACTIVITY, EXTERNAL and BROWSER items always get count 0 and newTask true, whatever is
        // passed in. setCount can still change the count afterwards.
        this.count = (mode == OpenMode.ACTIVITY || mode == OpenMode.EXTERNAL || mode == OpenMode.BROWSER) ? 0 : count;
        // For example, mode BROWSER with count 5 and newTask false stores count 0 and newTask
        // true, while mode FRAGMENT with the same arguments keeps 5 and false.
        this.newTask = (mode == OpenMode.ACTIVITY || mode == OpenMode.EXTERNAL || mode == OpenMode.BROWSER) ? true : newTask;
        this.position = position;
        this.activityClass = activityClass;
        this.url = url;
        this.requestCode = requestCode;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public Size getSize() {
        return this.size;
    }

    public int getCount() {
        return this.count;
    }

    public String getUrl() {
        return this.url;
    }

    public int getRequestCode() {
        return this.requestCode;
    }

    public int getPosition() {
        return this.position;
    }

    public Class<?> getActivityClass() {
        return this.activityClass;
    }

    public int getTitleRes() {
        return this.titleRes;
    }

    public OpenMode getMode() {
        return this.mode;
    }

    public boolean isNewTask() {
        return this.newTask;
    }

    /**
     * The only setter, so count is the only field that can change after construction.
     */
    public void setCount(int count) {
        this.count = count;
    }
}
