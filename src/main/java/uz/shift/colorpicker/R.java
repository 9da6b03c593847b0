package uz.shift.colorpicker;

public final class R {
	public static final class attr {
		public static final int colors=0x7f030083;
		public static final int orientation=0x7f030149;
		public static final int selectedColorIndex=0x7f03016e;
	}
	public static final class id {
		public static final int horizontal=0x7f08009c;
		public static final int vertical=0x7f080172;
	}
	public static final class styleable {
		public static final int[] LineColorPicker={
			0x7f030083, 0x7f030149, 0x7f03016e
		};
		public static final int LineColorPicker_colors=0;
		public static final int LineColorPicker_orientation=1;
		public static final int LineColorPicker_selectedColorIndex=2;
	}
}
