/*
 * Base page for CoachActivity screens; refresh, removeItem, searchToggled, setPage and setService
 * are empty here, so calling them does nothing.
 */
package branovio.view.coach;

import branovio.activity.CoachActivity;
import branovio.lib.BaseView;
import branovio.model.Plan;

public class CoachPage extends BaseView<CoachActivity> {

    public CoachPage(CoachActivity context) {
        super(context);
    }

    public void refresh() {}

    public void removeItem(Plan item) {}

    public void searchToggled(boolean isOpened) {}

    public void setPage(int page) {}

    public void setService(boolean isEnabled) {}
}
