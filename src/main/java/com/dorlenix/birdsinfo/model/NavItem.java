package com.dorlenix.birdsinfo.model;

/**
 * Describes one navigation entry and how it opens.
 */
public class NavItem {
    private Class<?> activityClass;
    private boolean newTask;
    private OpenMode mode;
    private int position;
    private int requestCode;
    private Size size;
    private String url;
    private int weight;
    private int menuId;
    private int titleRes;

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
     * Leaves every field null, 0 or false.
     */
    public NavItem() {
    }

    /**
     * Size defaults to REGULAR and requestCode to 0 in the shorter constructors.
     */
    public NavItem(int menuId, int titleRes, int weight, boolean newTask, int position, OpenMode mode, Class<?> activityClass, String url) {
        this(menuId, Size.REGULAR, titleRes, weight, newTask, position, mode, activityClass, url);
    }

    public NavItem(int menuId, int titleRes, int weight, boolean newTask, int position, OpenMode mode, Class<?> activityClass, String url, int requestCode) {
        this(menuId, Size.REGULAR, titleRes, weight, newTask, position, mode, activityClass, url, requestCode);
    }

    public NavItem(int menuId, Size size, int titleRes, int weight, boolean newTask, int position, OpenMode mode, Class<?> activityClass, String url) {
        this(menuId, size, titleRes, weight, newTask, position, mode, activityClass, url, 0);
    }

    public NavItem(int menuId, Size size, int titleRes, int weight, boolean newTask, int position, OpenMode mode, Class<?> activityClass, String url, int requestCode) {
        this.menuId = menuId;
        this.size = size;
        this.titleRes = titleRes;
        this.mode = mode;
        // ACTIVITY, EXTERNAL and BROWSER items always get weight 0 and newTask true, whatever is
        // passed in. setWeight can still change the weight afterwards.
        this.weight = (mode == OpenMode.ACTIVITY || mode == OpenMode.EXTERNAL || mode == OpenMode.BROWSER) ? 0 : weight;
        this.newTask = (mode == OpenMode.ACTIVITY || mode == OpenMode.EXTERNAL || mode == OpenMode.BROWSER) ? true : newTask;
        this.position = position;
        this.activityClass = activityClass;
        this.url = url;
        this.requestCode = requestCode;
    }

    public int getMenuId() {
        return this.menuId;
    }

    public Size getSize() {
        return this.size;
    }

    public int getWeight() {
        return this.weight;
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

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
