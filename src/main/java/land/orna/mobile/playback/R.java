package land.orna.mobile.playback;

public final class R {
  private R() {}

  public static final class xml {
    public static int orna_native_backup_rules = 0x7f150007;
    public static int orna_native_data_extraction_rules = 0x7f150008;

    private xml() {}
  }
}
