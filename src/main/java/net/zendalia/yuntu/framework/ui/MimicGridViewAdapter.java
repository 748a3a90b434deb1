/*
 * Adapter contract for the mimic grid lists: it receives the row width via setValidRowWidth and
 * supplies row and cell views, sizes and spacing.
 */
package net.zendalia.yuntu.framework.ui;

import android.view.View;

public interface MimicGridViewAdapter {

    public View genRowView();

    public View genCellView();

    public int getCellWidth();

    public int getCellHeight();

    public int getCellHorizontalSpace();

    public int getCellVerticalSpace();

    public void setValidRowWidth(int validRowWidth);

    public int getValidRowWidth();
}
