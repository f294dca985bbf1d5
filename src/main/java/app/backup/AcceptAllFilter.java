/*
 * Item filter whose isEnabled reports true for every position, whatever the index.
 */
package app.backup;

final class AcceptAllFilter implements ListMenu.MenuItem2.ItemFilter {

    @Override
    public final boolean isEnabled (int position)
    {
        return true;
    }

}
