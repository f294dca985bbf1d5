package app.backup;

final class ConfigSwitchMap {
	
	/**
	 * Switch lookup table. An entry left at 0 falls to the default case.
	 */
	static final int[] kindMap = new int[ ConfigModel.Item.Kind.values().length ];
	
	static {
		// reading a constant throws NoSuchFieldError when it is missing at runtime
		try {
			int kind = ConfigModel.Item.Kind.FIRST;
			kindMap[0] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			int kind = ConfigModel.Item.Kind.SECOND;
			kindMap[1] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			int kind = ConfigModel.Item.Kind.THIRD;
			kindMap[2] = 3;
		} catch (NoSuchFieldError e) {}
	}
		
}
