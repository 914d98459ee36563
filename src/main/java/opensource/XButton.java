/*
 * A Button subclass with the constructor code calls and the one layout inflation uses for XML
 * attributes.
 */
package opensource;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class XButton extends Button {

	public XButton(Context context) {
		super(context);
	}

	public XButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
