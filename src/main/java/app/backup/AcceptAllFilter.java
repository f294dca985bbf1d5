package app.backup;

/**
 * Filter that reports every position as enabled, whatever item it holds.
 */
final class AcceptAllFilter implements ListMenu.ItemFilter {

    @Override
    public final boolean isEnabled (int position)
    {
        return true;
    }

}
