package app.search;

import android.database.Cursor;
import android.util.Log;
import android.widget.Filter;

import androidx.cursoradapter.widget.CursorAdapter;

    public class SuggestionFilter extends Filter {
        public SuggestionSource owner;

        public interface SuggestionSource {
        }

        public SuggestionFilter(SuggestionSource owner) {
            this.owner = owner;
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The owner must be a CursorAdapter, such as appcompat's SuggestionsAdapter; any other source
            // fails this cast.
            CursorAdapter sourceAdapter = (CursorAdapter) owner;
            return sourceAdapter.convertToString((Cursor) resultValue);
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            CursorAdapter sourceAdapter = (CursorAdapter) owner;
            // A null constraint is queried as an empty string.
            String query = constraint == null ? "" : constraint.toString();
            // The adapter runs the query; a SuggestionsAdapter queries only while its search view is
            // shown and treats a query that throws as having no results.
            Cursor cursor = sourceAdapter.runQueryOnBackgroundThread(query);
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
            Cursor oldCursor = ((CursorAdapter) owner).getCursor();
            // Only a new non-null cursor replaces the current one; null results keep the old
            // cursor shown.
            if (results.values != null && results.values != oldCursor) {
                ((CursorAdapter) owner).changeCursor((Cursor) results.values);
            }
        }
    }
