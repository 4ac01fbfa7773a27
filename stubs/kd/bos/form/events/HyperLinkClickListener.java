// Host stand-in: hears link clicks in a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent);
}
