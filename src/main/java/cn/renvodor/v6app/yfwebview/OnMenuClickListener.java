package cn.renvodor.v6app.yfwebview;

/**
 * Told the label of the ActionSheetDialog entry that was tapped.
 */
public interface OnMenuClickListener {
    void onMenuClick(String name);
}
