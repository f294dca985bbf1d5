/*
 * Each array maps an enum constant's position to a case number starting at 1. Each slot is filled
 * in its own try, so a constant missing at run time leaves that slot at 0 instead of failing class
 * setup.
 */
package app.backup;

// Ordinal lookup tables backing switch statements over enum constants.
final class SwitchMaps {
  static final int[] $SwitchMap$o$CpuAbi$Arch = new int[CpuAbi.Arch.values().length];
  static final int[] modeSwitchMap;

  static {
    try {
      $SwitchMap$o$CpuAbi$Arch[CpuAbi.Arch.ARM.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$o$CpuAbi$Arch[CpuAbi.Arch.ARM64.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$o$CpuAbi$Arch[CpuAbi.Arch.X86.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$o$CpuAbi$Arch[CpuAbi.Arch.X86_64.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$o$CpuAbi$Arch[CpuAbi.Arch.MIPS.ordinal()] = 5;
    } catch (NoSuchFieldError e) {
    }
    // Sized from Options.Mode.values(); slots 0 and 1 are written directly, and reading FIRST_MODE
    // or SECOND_MODE only lets a missing field skip its slot.
    modeSwitchMap = new int[Options.Mode.values().length];
    try {
      int i = Options.Mode.FIRST_MODE;
      modeSwitchMap[0] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      int i = Options.Mode.SECOND_MODE;
      modeSwitchMap[1] = 2;
    } catch (NoSuchFieldError e) {
    }
  }
}
