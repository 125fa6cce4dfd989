package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * Quick search over history rows that matches against the same text the label provider shows, so
 * searches find what users see.
 */
class RefLabelProvider extends QuickSearch {
   final HistoryLabelProvider provider;
   final HistoryView view;

   RefLabelProvider(HistoryView view, String title, TableView viewer, HistoryLabelProvider provider) {
      super(title, viewer);
      this.view = view;
      this.provider = provider;
   }

   @Override
   @NotNull
   protected String getSearchText(@NotNull HistoryRow row) {
      return this.provider.getText(row);
   }
}
