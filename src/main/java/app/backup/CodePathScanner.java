/*
 * Scans packages.xml lines for one package's plain or updated entry and records the system APK
 * path that PackagesXml.extractCodePath derives from it. Scanning stops at the first line that
 * yields a path.
 */
package app.backup;

import java.io.Serializable;
import java.util.HashSet;

/** Scans for the first code path associated with a given package. */
final class CodePathScanner extends PackagesXml.LineScanner {
  private String rc;
  private String plainTag;
  private String upgTag;
  
  CodePathScanner(final String plainTag, final String upgTag) {
    this.plainTag = plainTag;
    this.upgTag = upgTag;
  }
  
  @Override
  public final void reset() {
    this.rc = null;
  }
  
  @Override
  public final boolean accept(final String packagesXmlLine) {
    // Leading spaces are skipped so that indented entries still match the prefixes, which begin at
    // the tag's '<'.
    final int len = packagesXmlLine.length();
    int i = 0;
    while (i < len && packagesXmlLine.charAt(i) == ' ') {
      ++i;
    }
    String tag = packagesXmlLine.substring(i);
    
    if (tag.startsWith(plainTag)) {
      rc = PackagesXml.extractCodePath(tag.substring(plainTag.length()));
    } else if (tag.startsWith(upgTag)) {
      rc = PackagesXml.extractCodePath(tag.substring(upgTag.length()));
    }
    
    // Returning false once a path is set ends LineScanner.parse's read loop. A matching line whose
    // path is rejected leaves rc null, so scanning goes on.
    return rc == null;
  }

  @Override
  public final HashSet emptyResult() {
    // When packages.xml can't be found, parse returns null, just as when no line matches.
    return null;
  }

  @Override
  public final Serializable result() {
    return rc;
  }
}
