package app.backup;

// Maps ShareScope constants to the case indexes used by switch statements.
final class ShareScopeSwitchMap {
    static final int[] $SwitchMap$app$backup$ShareScope = new int[ShareScope.values().length];

    static {
        try {
            // If a constant is missing at run time, its slot stays 0 and matches no case.
            $SwitchMap$app$backup$ShareScope[ShareScope.FROM_TEAM_ONLY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$app$backup$ShareScope[ShareScope.FROM_ANYONE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
    }
}
