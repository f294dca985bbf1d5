/*
 * Collects the codePath of every updated-package line in packages.xml into a set. A missing file
 * gives an empty set.
 */
package app.backup;

import java.io.Serializable;
import java.util.HashSet;

final class UpdatedCodePaths extends PackagesXml.LineScanner {
  private HashSet<String> codePaths;

  UpdatedCodePaths() {}
  
  @Override
  public final void reset() {
    // A new set for each parse attempt, so a retried read doesn't keep paths from a failed one.
    this.codePaths = new HashSet<String>();
  }
  
  @Override
  public final boolean accept(final String packagesXmlLine) {
    final String findMe = "<updated-package name=\"";
    if (packagesXmlLine.startsWith(findMe)) {
      int i = packagesXmlLine.indexOf("codePath=\"");
      if (i != -1) {
        // 10 is the length of codePath=" so start points at the path's first character.
        int start = i + 10;
        int end = packagesXmlLine.indexOf('"', start);
        if (end != -1) {
          codePaths.add(packagesXmlLine.substring(start, end));
        }
      }
    }
    
    // Always true, so every line of the file is read.
    return true;
  }

  @Override
  public final HashSet emptyResult() {
    return new HashSet<String>();
  }

  @Override
  public final Serializable result() {
    return this.codePaths;
  }
}
