package com.parse;

public final class R {
	private R() {
	}

	public static final class attr {
		public static final int font = 2130968815;
		public static final int fontProviderAuthority = 2130968817;
		public static final int fontProviderCerts = 2130968818;
		public static final int fontProviderFetchStrategy = 2130968819;
		public static final int fontProviderFetchTimeout = 2130968820;
		public static final int fontProviderPackage = 2130968821;
		public static final int fontProviderQuery = 2130968822;
		public static final int fontStyle = 2130968824;
		public static final int fontWeight = 2130968826;

		private attr() {
		}
	}

	public static final class bool {
		public static final int abc_action_bar_embed_tabs = 2131034112;

		private bool() {
		}
	}

	public static final class color {
		public static final int notification_action_color_filter = 2131099807;
		public static final int notification_icon_bg_color = 2131099808;
		public static final int ripple_material_light = 2131099825;
		public static final int secondary_text_default_material_light = 2131099827;

		private color() {
		}
	}

	public static final class dimen {
		public static final int compat_button_inset_horizontal_material = 2131165275;
		public static final int compat_button_inset_vertical_material = 2131165276;
		public static final int compat_button_padding_horizontal_material = 2131165277;
		public static final int compat_button_padding_vertical_material = 2131165278;
		public static final int compat_control_corner_material = 2131165279;
		public static final int notification_action_icon_size = 2131165426;
		public static final int notification_action_text_size = 2131165427;
		public static final int notification_big_circle_margin = 2131165428;
		public static final int notification_content_margin_start = 2131165429;
		public static final int notification_large_icon_height = 2131165430;
		public static final int notification_large_icon_width = 2131165431;
		public static final int notification_main_column_padding_top = 2131165432;
		public static final int notification_media_narrow_margin = 2131165433;
		public static final int notification_right_icon_size = 2131165434;
		public static final int notification_right_side_padding_top = 2131165435;
		public static final int notification_small_icon_background_padding = 2131165436;
		public static final int notification_small_icon_size_as_large = 2131165437;
		public static final int notification_subtext_size = 2131165438;
		public static final int notification_top_pad = 2131165439;
		public static final int notification_top_pad_large_text = 2131165440;

		private dimen() {
		}
	}

	public static final class drawable {
		public static final int notification_action_background = 2131230944;
		public static final int notification_bg = 2131230945;
		public static final int notification_bg_low = 2131230946;
		public static final int notification_bg_low_normal = 2131230947;
		public static final int notification_bg_low_pressed = 2131230948;
		public static final int notification_bg_normal = 2131230949;
		public static final int notification_bg_normal_pressed = 2131230950;
		public static final int notification_icon_background = 2131230951;
		public static final int notification_template_icon_bg = 2131230952;
		public static final int notification_template_icon_low_bg = 2131230953;
		public static final int notification_tile_bg = 2131230954;
		public static final int notify_panel_notification_icon_bg = 2131230955;

		private drawable() {
		}
	}

	public static final class id {
		public static final int action_container = 2131296312;
		public static final int action_divider = 2131296314;
		public static final int action_image = 2131296317;
		public static final int action_text = 2131296330;
		public static final int actions = 2131296332;
		public static final int async = 2131296343;
		public static final int blocking = 2131296355;
		public static final int chronometer = 2131296404;
		public static final int forever = 2131296558;
		public static final int icon = 2131296586;
		public static final int icon_group = 2131296587;
		public static final int info = 2131296612;
		public static final int italic = 2131296617;
		public static final int line1 = 2131296632;
		public static final int line3 = 2131296633;
		public static final int normal = 2131296701;
		public static final int notification_background = 2131296702;
		public static final int notification_main_column = 2131296703;
		public static final int notification_main_column_container = 2131296704;
		public static final int right_icon = 2131296741;
		public static final int right_side = 2131296742;
		public static final int tag_transition_group = 2131296826;
		public static final int text = 2131296832;
		public static final int text2 = 2131296833;
		public static final int time = 2131296930;
		public static final int title = 2131296931;

		private id() {
		}
	}

	public static final class integer {
		public static final int status_bar_notification_info_maxnum = 2131361812;

		private integer() {
		}
	}

	public static final class layout {
		public static final int notification_action = 2131493044;
		public static final int notification_action_tombstone = 2131493045;
		public static final int notification_template_custom_big = 2131493052;
		public static final int notification_template_icon_group = 2131493053;
		public static final int notification_template_part_chronometer = 2131493057;
		public static final int notification_template_part_time = 2131493058;

		private layout() {
		}
	}

	public static final class string {
		public static final int status_bar_notification_info_overflow = 2131755211;

		private string() {
		}
	}

	public static final class style {
		public static final int TextAppearance_Compat_Notification = 2131820877;
		public static final int TextAppearance_Compat_Notification_Info = 2131820878;
		public static final int TextAppearance_Compat_Notification_Line2 = 2131820880;
		public static final int TextAppearance_Compat_Notification_Time = 2131820883;
		public static final int TextAppearance_Compat_Notification_Title = 2131820885;
		public static final int Widget_Compat_NotificationActionContainer = 2131821063;
		public static final int Widget_Compat_NotificationActionText = 2131821064;

		private style() {
		}
	}

	public static final class styleable {
		public static final int FontFamilyFont_android_font = 0;
		public static final int FontFamilyFont_android_fontWeight = 1;
		public static final int FontFamilyFont_android_fontStyle = 2;
		public static final int FontFamilyFont_android_ttcIndex = 3;
		public static final int FontFamilyFont_android_fontVariationSettings = 4;
		public static final int FontFamilyFont_font = 5;
		public static final int FontFamilyFont_fontStyle = 6;
		public static final int FontFamilyFont_fontVariationSettings = 7;
		public static final int FontFamilyFont_fontWeight = 8;
		public static final int FontFamilyFont_ttcIndex = 9;
		public static final int FontFamily_fontProviderAuthority = 0;
		public static final int FontFamily_fontProviderCerts = 1;
		public static final int FontFamily_fontProviderFetchStrategy = 2;
		public static final int FontFamily_fontProviderFetchTimeout = 3;
		public static final int FontFamily_fontProviderPackage = 4;
		public static final int FontFamily_fontProviderQuery = 5;
		public static final int FontFamily_fontProviderSystemFontFamily = 6;
		public static final int[] FontFamily = {
				2130968817, 2130968818, 2130968819, 2130968820,
				2130968821, 2130968822, 2130968823
		};
		public static final int[] FontFamilyFont = {
				16844082, 16844083, 16844095, 16844143,
				16844144, 2130968815, 2130968824, 2130968825,
				2130968826, 2130969180
		};

		private styleable() {
		}
	}
}
