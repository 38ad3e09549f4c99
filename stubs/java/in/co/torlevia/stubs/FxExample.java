// Stand-in for a JavaFX application under test: one Stage ("FX Example") with a Label, a
// TextField, a Button, a ComboBox and a CheckBox. Run it with -Dsahi.java.applicationType=JAVAFX.
package in.co.torlevia.stubs;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class FxExample {

	public static void main(String[] args) {
		Platform.startup(FxExample::show);
	}

	public static Stage show() {
		TextField name = new TextField();
		name.setId("nameField");
		Button ok = new Button("OK");
		ok.setOnAction(e -> System.out.println("app: OK clicked, name " + name.getText()));
		ComboBox<String> colors = new ComboBox<String>();
		colors.setId("colors");
		colors.getItems().addAll("Red", "Green", "Blue");
		CheckBox agree = new CheckBox("Agree");
		Stage stage = new Stage();
		stage.setTitle("FX Example");
		stage.setScene(new Scene(new VBox(8, new Label("Name:"), name, ok, colors, agree), 300, 250));
		stage.setX(0);
		stage.setY(0);
		stage.show();
		return stage;
	}
}
