/*
 * Enumerates theme components, each tied to a fixed, distinct three-letter code that getCode
 * returns.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public enum ThemeComponent {

	button("btn"),
	cardLabel("cdl"),
	checkbox("chk"),
	combobox("cmb"),
	dialog("dlg"),
	dialogHeadline("hdl"),
	dialogFutherInformation("fur"),
	dialogInfo("inf"),
	dialogError("err"),
	dialogWarning("wrn"),
	editor("edt"),
	hint("hnt"),
	inlineHelpPanel("ihp"),
	label("lbl"),
	menu("mnu"),
	menuItem("mni"),
	notificationLink("ntl"),
	notificationMessage("ntm"),
	notificationTitle("ntt"),
	popup("pop"),
	radioButton("rbt"),
	tab("tab"),
	/**
	 * Codes differ from constant names, so valueOf cannot look a constant up by its code.
	 */
	tableColumn("col"),
	tooltip("ttp"),
	toolBar("tbr"),
	toolBarTip("tbt"),
	window("wnd"),
	windowTitle("tle");

	@NotNull
	public String getCode() {
		return code;
	}

	/**
	 * Package-private, so code in the same package can also read it directly.
	 */
	final String code;

	ThemeComponent(String code) {
		this.code = code;
	}

}
