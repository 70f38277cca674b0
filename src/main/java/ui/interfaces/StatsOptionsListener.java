/*
 * Callback passing the chosen DataRange together with its StatsOptionsFragment.
 */
package ui.interfaces;

import database.calculations.DataRange;

import ui.fragments.StatsOptionsFragment;

public interface StatsOptionsListener {
    void dateSelected(StatsOptionsFragment fragment, DataRange range);
}
