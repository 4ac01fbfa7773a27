// Host stand-in: a button of a form (metadata "controls": {"key": "button"}).
package kd.bos.form.control;

public class Button extends Control {
}
