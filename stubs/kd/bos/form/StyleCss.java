// Host stand-in: the inline size of a form shown in a dialog.
package kd.bos.form;

import java.io.Serializable;

public class StyleCss implements Serializable {
    private static final long serialVersionUID = 1L;
}
