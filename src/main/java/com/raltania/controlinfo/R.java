package com.raltania.controlinfo;

public final class R {
	public static final class styleable {
		public static final int SwitchboxPreference[] = {
			com.raltania.controlinfo.R.attr.enablePreference,
			com.raltania.controlinfo.R.attr.canbusType
		};
	}
}
