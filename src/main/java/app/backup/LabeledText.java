package app.backup;

/**
 * A named text.
 */
public class LabeledText {
	/**
	 * The name to be displayed.
	 *
	 * @see #label
	 */
	public String name;
	/**
	 * The additional label or name suffix.
	 */
	public String label;
	/**
	 * The package name of the text.
	 */
	public String packageName;

	public LabeledText(){

	}
	/**
	 * Creates a new named text.
	 *
	 * @param packageNameNew
	 *            the package name
	 */
	public LabeledText(final String packageNameNew) {
		this.packageName = packageNameNew;
	}

	/**
	 * Sets the name and sets the label to name (+ suffix, if any).
	 *
	 * @param nameNew
	 *            the name
	 * @param suffix
	 *            the additional label suffix or null for no suffix
	 */
	public final void setNames(final String nameNew, final String suffix) {
		// A suffix is joined with one space: "Mail" and "(2)" give "Mail (2)"; a null suffix
		// leaves label equal to name.
		this.name = nameNew;
		if (suffix != null) {
			this.label = nameNew + " " + suffix;
		} else {
			this.label = nameNew;
		}
	}
}
