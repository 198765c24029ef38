/*
 * Base page for MainActivity whose refresh, service, filter, basket and search hooks do nothing
 * here, so a subclass overrides just the ones it uses.
 */
package branovio.view.main;

import branovio.activity.MainActivity;
import branovio.lib.BaseView;

public class MainPage extends BaseView<MainActivity> {

    public MainPage(MainActivity context) {
        super(context);
    }

    public void refresh() {

    }

    public void setService(boolean status) {

    }

    public void updateFilter() {

    }

    public void updateBasket() {

    }

    public void searchToggled(boolean status) {

    }
}
