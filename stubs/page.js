// The browser page of the applet example, for the JSObject stand-in (-Djsobject.page.script).
var _sahi = {
	sid: "applet-session",
	_title: function () {
		return "Applet Page";
	},
	openController: function () {
		java.lang.System.out.println("page: controller opened");
	}
};
