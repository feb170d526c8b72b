/*
 * Stand-in for the pwgk engine's host program, which is not part of this project: it creates the
 * game class, opens an 800 x 600 Swing window, runs 60 frames a second and shows each frame that
 * the native stand-in (stubs/native/pwgk.c) rendered. Keys reach gk.input as PC set-1 scan codes,
 * mouse buttons as 0 left, 1 right, 2 middle.
 */
package pwgk;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class gkHost {
	static final int WIDTH = 800, HEIGHT = 600;

	public static void main(String[] args) throws Exception {
		String name = (args.length > 0) ? args[0] : "project3.Project3";
		gkApp app = (gkApp) Class.forName(name).getDeclaredConstructor().newInstance();
		app.setup_gk(WIDTH, HEIGHT);
		SwingUtilities.invokeLater(() -> open(app));
	}

	/** The set-1 scan code of a Java key code, or -1 for a key the host does not pass on. */
	static int scan_code(int vk) {
		String row1 = "1234567890", row2 = "QWERTYUIOP", row3 = "ASDFGHJKL", row4 = "ZXCVBNM";
		char c = (char) vk;
		if (row1.indexOf(c) >= 0) return 2 + row1.indexOf(c);
		if (row2.indexOf(c) >= 0) return 16 + row2.indexOf(c);
		if (row3.indexOf(c) >= 0) return 30 + row3.indexOf(c);
		if (row4.indexOf(c) >= 0) return 44 + row4.indexOf(c);
		switch (vk) {
			case KeyEvent.VK_ESCAPE: return 1;
			case KeyEvent.VK_MINUS: return 12;
			case KeyEvent.VK_EQUALS: return 13;
			case KeyEvent.VK_BACK_SPACE: return 14;
			case KeyEvent.VK_TAB: return 15;
			case KeyEvent.VK_ENTER: return 28;
			case KeyEvent.VK_SPACE: return 57;
			case KeyEvent.VK_UP: return 72;
			case KeyEvent.VK_SUBTRACT: return 74;
			case KeyEvent.VK_LEFT: return 75;
			case KeyEvent.VK_RIGHT: return 77;
			case KeyEvent.VK_ADD: return 78;
			case KeyEvent.VK_DOWN: return 80;
		}
		return -1;
	}

	static int button(MouseEvent e) {
		if (SwingUtilities.isRightMouseButton(e)) return 1;
		if (SwingUtilities.isMiddleMouseButton(e)) return 2;
		return 0;
	}

	static void open(gkApp app) {
		BufferedImage frame_image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		JPanel panel = new JPanel() {
			protected void paintComponent(Graphics g) { g.drawImage(frame_image, 0, 0, null); }
		};
		panel.setPreferredSize(new Dimension(WIDTH, HEIGHT));
		JFrame frame = new JFrame(app.get_title());
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.setResizable(false);
		frame.add(panel);
		frame.pack();
		frame.setFocusTraversalKeysEnabled(false);

		frame.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int code = scan_code(e.getKeyCode());
				if (code != -1) gk.input.post_key_down(code);
			}
			public void keyReleased(KeyEvent e) {
				int code = scan_code(e.getKeyCode());
				if (code != -1) gk.input.post_key_up(code);
			}
		});
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) { gk.input.post_mouse_down(button(e)); }
			public void mouseReleased(MouseEvent e) { gk.input.post_mouse_up(button(e)); }
			public void mouseMoved(MouseEvent e) { gk.input.post_mouse_move(e.getX(), e.getY()); }
			public void mouseDragged(MouseEvent e) { gk.input.post_mouse_move(e.getX(), e.getY()); }
		};
		panel.addMouseListener(mouse);
		panel.addMouseMotionListener(mouse);
		WindowAdapter window = new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (app.on_close_request()) System.exit(0);
			}
			public void windowGainedFocus(WindowEvent e) { gk.input.post_focus_gained(); }
			public void windowLostFocus(WindowEvent e) { gk.input.post_focus_lost(); }
		};
		frame.addWindowListener(window);
		frame.addWindowFocusListener(window);

		app.call_init();
		new Timer(1000 / 60, e -> {
			app.call_update_game_state();
			app.call_redraw();
			gkBitmap b = gk.gfx.backbuffer_to_bitmap();
			frame_image.setRGB(0, 0, b.width, b.height, b.data, 0, b.width);
			panel.repaint();
		}).start();
		frame.setVisible(true);
	}
}
