/*
 * Splash screen that shows each image of the array in turn, centred on black, for the given
 * milliseconds, then switches the display to the next screen. paint schedules one timer task per
 * logo by comparing scheduledLogo with currentLogo, so repaints of the same logo add no extra
 * tasks. Each task either advances the index and repaints or, on the last logo, switches screens.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image set splash telling who made the game.
 *
 */
public class LogoCanvas extends FullCanvas {

    Image[] logos;
    int currentLogo;
    /**
     * Starting at -1 makes the first paint of logo 0 schedule its timer.
     */
    int scheduledLogo = -1;
    int time;
    Display display;
    Displayable next;

    /** Creates a new instance of LogoCanvas */
    public LogoCanvas(Image[] logos, int time, Display display, Displayable next) {
        this.logos = logos;
        this.display = display;
        this.next = next;
        this.time = time;
    }

    public void paint(Graphics g) {
        if (scheduledLogo != currentLogo) {
            scheduledLogo = currentLogo;
            new Timer().schedule(new nextImageTimerTask(this), time);
        }
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(logos[currentLogo], this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

    }

    private static class nextImageTimerTask extends TimerTask {

        private final LogoCanvas owner;

        public nextImageTimerTask(LogoCanvas owner) {
            this.owner = owner;
        }

        public void run() {
            if (owner.currentLogo == owner.logos.length - 1) {
                owner.display.setCurrent(owner.next);
            } else {
                owner.currentLogo++;
                owner.repaint();
            }
        }
    }
}
