/*
 * Shows the loaded tune's header, its HVSC title, length and STIL comment, and the play controls
 * for the vsid machine taken from ApplicationManager. startUp records the host id, suspends any
 * other running machine, starts vsid and starts a half-second timer that calls refresh. Closing
 * the window suspends this window and vsid, then starts the host app again by its id. Previous and
 * next go through vsid.playSong, and the play button toggles the game loop's pause.
 */
package app.prinovia;

import app.Application;
import app.ApplicationManager;

import gameloop.GameLoopController;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

import ui.Components;

/**
 * The SID player window. It plays through the vsid machine: opening it pauses the host machine
 * that started it, closing it starts the host again.
 */
public class PrinoVia extends Application {
	/**
	 * The cast requires the "vsid" app to be a StartPrinoVia; its psid and sidLoader back this
	 * window's file selector and load button.
	 */
	private final StartPrinoVia vsid = (StartPrinoVia) ApplicationManager.getApp("vsid");
	private final JFrame frame = Components.getFrame("prinovia");
	private final JLabel name = new JLabel(), author = new JLabel(), released = new JLabel();
	private final JLabel song = new JLabel(), time = new JLabel(), message = new JLabel(" ");
	private final JTextArea stil = new JTextArea(4, 40);
	private final JButton play = new JButton(pauseIcon);
	/**
	 * Refreshes the window from the vsid machine while it is open.
	 */
	private final Timer timer = new Timer(500, e -> refresh());
	/**
	 * Replaced on each startUp and read when the window closes, to pick the app to return to.
	 */
	private String hostId = "";

	public PrinoVia() {
		final JPanel hvsc = getBox();
		hvsc.add(vsid.psid.fileSelector);
		hvsc.add(PSID.psid_status);
		hvsc.add(new JButton(vsid.sidLoader.getAction(1)));

		final JPanel tune = getBox("Tune");
		tune.add(name);
		tune.add(author);
		tune.add(released);
		stil.setEditable(false);
		stil.setLineWrap(true);
		stil.setWrapStyleWord(true);
		tune.add(new JScrollPane(stil));

		final JButton previous = new JButton("<"), next = new JButton(">");
		previous.addActionListener(e -> vsid.playSong(vsid.song - 1));
		next.addActionListener(e -> vsid.playSong(vsid.song + 1));
		play.addActionListener(e -> GameLoopController.togglePause());
		final JPanel controls = new JPanel();
		controls.add(previous);
		controls.add(play);
		controls.add(next);
		controls.add(song);
		controls.add(time);
		final JPanel player = getBox();
		player.add(controls);
		player.add(message);

		frame.setTitle("PrinoVia SID Player");
		frame.add(hvsc, BorderLayout.NORTH);
		frame.add(tune, BorderLayout.CENTER);
		frame.add(player, BorderLayout.SOUTH);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				suspend();
				// An empty id gives the portal.
				ApplicationManager.getApp(hostId).startUp(new String[0]);
			}
		});
		frame.pack();
	}

	/**
	 * @param args the id of the host machine to return to
	 */
	@Override
	public void startUp(final String[] args) {
		hostId = args.length > 0 ? args[0] : "";
		// The check skips vsid so that reopening the window does not suspend the machine that is
		// about to be started.
		if (GameLoopController.microComputer != null && GameLoopController.microComputer != vsid)
			GameLoopController.microComputer.suspend();
		status = ACTIVE;
		vsid.startUp(new String[0]);
		refresh();
		timer.start();
		frame.setVisible(true);
	}

	private void refresh() {
		final PSID psid = vsid.psid;
		name.setText("Name: " + psid.name);
		author.setText("Author: " + psid.author);
		released.setText("Released: " + psid.released);
		final HVSC hvsc = psid.hvsc;
		// Songs count from 1 but HVSC arrays from 0: song 3 reads titles[2]. Before a tune loads,
		// song is 0 and n is -1, so there is no title and the length is 0.
		final int n = vsid.song - 1;
		final boolean known = hvsc != null && n >= 0 && n < hvsc.number_of_songs;
		stil.setText(hvsc == null ? "" : hvsc.sid_comment);
		song.setText("Song " + vsid.song + "/" + psid.songs + (known ? " " + hvsc.titles[n] : ""));
		final int length = known ? hvsc.song_lengths[n] : 0;
		// An unknown or zero length prints "-:--" in place of a time.
		time.setText(timerOutput(vsid.getTime(), false) + " / " + (length > 0 ? timerOutput(length, false) : "-:--"));
		// The icon shows the action a click would take: pause while running, play while paused.
		play.setIcon(GameLoopController.isRunning ? pauseIcon : playIcon);
		message.setText(vsid.message);
	}

	@Override
	public void suspend() {
		status = SUSPENDED;
		timer.stop();
		frame.setVisible(false);
		// Only vsid is suspended here; the host restarts from the window-close handler, not from
		// suspend.
		vsid.suspend();
	}

	@Override
	public void shutdown() {
	}
}
