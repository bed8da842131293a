package app.search;

import android.database.Cursor;
import android.util.Log;
import android.widget.Filter;

import androidx.appcompat.widget.SuggestionsAdapter;

    public class SuggestionFilter extends Filter {
        public SuggestionSource owner;

        public interface SuggestionSource {
        }

        public SuggestionFilter(SuggestionSource owner) {
            this.owner = owner;
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The owner must be a SuggestionsAdapter; any other source fails this cast.
            SuggestionsAdapter sourceAdapter = (SuggestionsAdapter) owner;
            return sourceAdapter.c((Cursor) resultValue);
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            SuggestionsAdapter sourceAdapter = (SuggestionsAdapter) owner;
            // A null constraint is queried as an empty string.
            String query = constraint == null ? "" : constraint.toString();
            Cursor cursor = null;
            // Only query while the search view is actually shown
            if (sourceAdapter.m.getVisibility() == 0 && sourceAdapter.m.getWindowVisibility() == 0) {
                try {
                    cursor = sourceAdapter.g(sourceAdapter.n, query, 50);
                    if (cursor != null) {
                        // Touching the count makes the cursor load now, so a failing query throws
                        // inside this try on the filtering thread.
                        cursor.getCount();
                    }
                } catch (RuntimeException e) {
                    Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                    // A throwing query is treated the same as having no results.
                    cursor = null;
                }
            }
            FilterResults results = new FilterResults();
            if (cursor != null) {
                results.count = cursor.getCount();
                results.values = cursor;
            } else {
                results.count = 0;
                results.values = null;
            }
            return results;
        }

        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            Cursor oldCursor = ((BaseCursorAdapter) owner).cursor;
            // Only a new non-null cursor replaces the current one; null results keep the old
            // cursor shown.
            if (results.values != null && results.values != oldCursor) {
                ((SuggestionsAdapter) owner).b((Cursor) results.values);
            }
        }
    }
