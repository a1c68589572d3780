/*
 * Swing panel that browses and plays recordings. Three combo boxes pick camera, date and hour, a
 * list shows that hour's minute files, and an image panel shows the frames. start picks the data
 * provider and builds a DataDelegator; every listing and download then runs on a single-thread
 * worker. Each result goes back to the event thread through invokeLater, so provider calls run one
 * at a time and in order. Playback runs on a one-shot Swing timer: each shown frame rearms it with
 * the gap to the next frame, and at a file's end the next minute file is loaded while playing is
 * set.
 */
package com.SollaNia.IQRecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PlaybackPanel extends JPanel
{
	private final JLabel lblCamera = new JLabel();
	private final JComboBox<String> cboCamera = new JComboBox<String>();
	private final JLabel lblDate = new JLabel();
	private final JComboBox<String> cboDate = new JComboBox<String>();
	private final JLabel lblHour = new JLabel();
	private final JComboBox<String> cboHour = new JComboBox<String>();
	private final JCheckBox chkWideScreen = new JCheckBox();
	final JLabel lblFrameInfo = new JLabel();
	final JList<MinuteFileInfo> lstMinuteFiles = new JList<MinuteFileInfo>();
	private final JScrollPane scrollMinuteFiles = new JScrollPane(lstMinuteFiles);
	private final ImagePanel imagePanel = new ImagePanel();
	private final JButton btnPlay = new JButton();
	private final JButton btnPause = new JButton();
	private final JButton btnPrevious = new JButton();
	private final JButton btnNext = new JButton();
	private final JButton btnFullView = new JButton();
	/**
	 * It is made non-repeating in jbInit. Each firing advances by one frame, and showFrame or
	 * loadMinuteFile restart it.
	 */
	private final Timer playTimer = new Timer(0, new PlayTimerActionListener());

	private PlaybackApplet parent;
	private DataDelegator dataDelegator;
	// providers are used on this thread only, so the window never waits for the network
	private ExecutorService worker;
	/**
	 * The worker's results replace these lists inside invokeLater runnables, so they change on the
	 * event thread.
	 */
	private List<MinuteFileInfo> minuteFiles = new ArrayList<MinuteFileInfo>();
	private List<ImageWrapper> frames = new ArrayList<ImageWrapper>();
	/**
	 * -1 means no file is loaded. A finished download is compared with this index so that stale
	 * results are dropped.
	 */
	private int fileIndex = -1;
	/**
	 * -1 before the first frame of a loaded file, so the next timer firing shows frame 0.
	 */
	private int frameIndex = -1;
	private boolean playing;

	public PlaybackPanel()
	{
		try
		{
			jbInit();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private void jbInit() throws Exception
	{
		// With a null layout, every child is placed by the absolute bounds set below.
		setLayout(null);
		add(lblCamera);
		lblCamera.setText("Camera:");
		lblCamera.setBounds(10, 10, 60, 25);
		add(cboCamera);
		cboCamera.setBounds(70, 10, 145, 25);
		// Each combo gets its own listener instance; choice_actionPerformed tells them apart by
		// the event source.
		cboCamera.addActionListener(new ChoiceActionListener());
		add(lblDate);
		lblDate.setText("Date:");
		lblDate.setBounds(230, 10, 40, 25);
		add(cboDate);
		cboDate.setBounds(270, 10, 100, 25);
		cboDate.addActionListener(new ChoiceActionListener());
		add(lblHour);
		lblHour.setText("Hour:");
		lblHour.setBounds(385, 10, 40, 25);
		add(cboHour);
		cboHour.setBounds(425, 10, 60, 25);
		cboHour.addActionListener(new ChoiceActionListener());
		add(chkWideScreen);
		chkWideScreen.setText("Wide screen");
		chkWideScreen.setBounds(500, 10, 125, 25);
		add(lblFrameInfo);
		lblFrameInfo.setBounds(635, 10, 370, 25);
		add(scrollMinuteFiles);
		scrollMinuteFiles.setBounds(10, 45, 205, 589);
		lstMinuteFiles.addListSelectionListener(new LstMinuteFilesListSelectionListener());
		add(imagePanel);
		imagePanel.setBounds(225, 45, 780, 589);
		imagePanel.init(true);
		imagePanel.setZoomCursor();
		imagePanel.toggleLoadingLabel(false);
		add(btnPlay);
		btnPlay.setText("Play");
		btnPlay.setBounds(225, 645, 100, 30);
		btnPlay.addActionListener(new BtnPlayActionListener());
		add(btnPause);
		btnPause.setText("Pause");
		btnPause.setBounds(335, 645, 100, 30);
		btnPause.addActionListener(new BtnPauseActionListener());
		add(btnPrevious);
		btnPrevious.setText("< Frame");
		btnPrevious.setBounds(445, 645, 100, 30);
		btnPrevious.addActionListener(new BtnPreviousActionListener());
		add(btnNext);
		btnNext.setText("Frame >");
		btnNext.setBounds(555, 645, 100, 30);
		btnNext.addActionListener(new BtnNextActionListener());
		add(btnFullView);
		btnFullView.setText("Full view");
		btnFullView.setBounds(665, 645, 100, 30);
		btnFullView.addActionListener(new BtnFullViewActionListener());
		// Otherwise the timer would keep firing at a fixed delay; playback sets a fresh delay for
		// each frame instead.
		playTimer.setRepeats(false);
	}

	public void setParent(PlaybackApplet parent)
	{
		this.parent = parent;
	}

	/**
	 * The file-system choice wins over HTTP, and HTTP over FTP. For a local folder, recRoot is the
	 * recorder folder itself.
	 */
	public void start(boolean isStandalone, boolean useHttp, boolean isFileSystem, String ftpServer, int ftpServerPort, String recRoot,
			String ftpAltHost, String ftpUsername, String ftpPassword, String cameraName, String cameraIp, String camUsername, String camPassword)
	{
		IDataProvider provider;
		if (isFileSystem)
		{
			provider = new FileSystemDataProvider(recRoot);
		}
		else if (useHttp)
		{
			HttpDataProvider httpProvider = new HttpDataProvider(isStandalone);
			httpProvider.setup(cameraName, cameraIp, recRoot, camUsername, camPassword);
			provider = httpProvider;
		}
		else
		{
			provider = new FtpDataProvider(cameraName, ftpServer, ftpServerPort, ftpAltHost, recRoot, ftpUsername, ftpPassword);
		}
		// parent should be set through setParent before this, since DataDelegator reports listing
		// failures to it.
		dataDelegator = new DataDelegator(provider, parent);
		// A single thread keeps listings and downloads in order, so the result of a later choice
		// cannot arrive before that of an earlier one.
		worker = Executors.newSingleThreadExecutor();
		// Level 0 lists everything and chooses the newest camera, date and hour.
		fillChoices(0);
	}

	public void stop()
	{
		Logger.log("Stopping PlaybackPanel...");
		// Pausing first stops the timer from advancing. The provider is stopped as a worker task,
		// after any queued listing or download, and shutdown lets those tasks finish.
		btnPause_actionPerformed(null);
		final DataDelegator delegator = dataDelegator;
		worker.execute(new Runnable()
		{
			public void run()
			{
				delegator.stop();
			}
		});
		worker.shutdown();
	}

	public String getCurrentCam()
	{
		return (String) cboCamera.getSelectedItem();
	}

	// lists again below the given level (0 cameras, 1 dates, 2 hours, 3 minute files), newest chosen
	private void fillChoices(final int level)
	{
		// The current selections are read on the event thread before queueing. The worker uses
		// these copies only for levels it does not list again.
		final String camera = (String) cboCamera.getSelectedItem();
		final String date = (String) cboDate.getSelectedItem();
		final String hour = (String) cboHour.getSelectedItem();
		worker.execute(new Runnable()
		{
			public void run()
			{
				// Each level at or below the given one is listed anew and its newest entry chosen.
				// For example, level 2 (a date change) keeps camera and date, lists the hours,
				// picks the last one, then lists that hour's files. A list left null leaves its
				// combo untouched.
				final List<String> cameras = (level < 1) ? dataDelegator.getCameras() : null;
				String newCamera = (level < 1) ? newest(cameras) : camera;
				final List<String> dates = (level < 2) ? dataDelegator.getDates(newCamera) : null;
				String newDate = (level < 2) ? newest(dates) : date;
				final List<String> hours = (level < 3) ? dataDelegator.getHours(newCamera, newDate) : null;
				// A null camera, date or hour makes DataDelegator return an empty list without
				// asking the provider.
				final List<MinuteFileInfo> files = dataDelegator.getMinuteFiles(newCamera, newDate, (level < 3) ? newest(hours) : hour);
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						setChoices(cboCamera, cameras);
						setChoices(cboDate, dates);
						setChoices(cboHour, hours);
						// Pausing and resetting fileIndex before the new list goes in means a
						// download for the old hour fails the files == minuteFiles check. It also
						// lets a click on row 0 load, since the index then differs from fileIndex.
						btnPause_actionPerformed(null);
						fileIndex = -1;
						minuteFiles = files;
						lstMinuteFiles.setListData(files.toArray(new MinuteFileInfo[0]));
					}
				});
			}
		});
	}

	/**
	 * DataDelegator sorts its lists ascending, so the last item is the newest; an empty list gives
	 * null.
	 */
	private static String newest(List<String> items)
	{
		return items.isEmpty() ? null : items.get(items.size() - 1);
	}

	/**
	 * A null list leaves the combo as it is; otherwise a fresh model, with its selection already
	 * set, replaces the old one.
	 */
	private static void setChoices(JComboBox<String> combo, List<String> items)
	{
		if (items != null)
		{
			DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(items.toArray(new String[0]));
			model.setSelectedItem(newest(items));
			combo.setModel(model);
		}
	}

	// downloads the frames of a minute file, then plays them
	private void loadMinuteFile(final int index)
	{
		// Stopping the timer first keeps old frames from advancing while the next file downloads.
		playTimer.stop();
		// fileIndex is set at once, so both the result check below and lstMinuteFiles_valueChanged
		// see the file being loaded.
		fileIndex = index;
		imagePanel.toggleLoadingLabel(true);
		final String camera = (String) cboCamera.getSelectedItem();
		final String date = (String) cboDate.getSelectedItem();
		final String hour = (String) cboHour.getSelectedItem();
		// The list object itself is captured; the identity check below drops the result when
		// fillChoices has replaced the list in the meantime.
		final List<MinuteFileInfo> files = minuteFiles;
		final boolean adjustToWideScreen = chkWideScreen.isSelected();
		worker.execute(new Runnable()
		{
			public void run()
			{
				final List<ImageWrapper> images = dataDelegator.getImages(camera, date, hour, files, index, adjustToWideScreen);
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						imagePanel.toggleLoadingLabel(false);
						// Only the latest request for the current list is used. Picking file 2 and
						// then file 5 quickly leaves fileIndex at 5, so file 2's frames are
						// discarded when they arrive.
						if (files == minuteFiles && index == fileIndex)
						{
							// This marks a file reached by autoplay. Because index equals
							// fileIndex, the selection listener does not load it again.
							lstMinuteFiles.setSelectedIndex(index);
							frames = images;
							// With frameIndex at -1 and zero delay, the timer shows frame 0 at
							// once through playTimer_actionPerformed.
							frameIndex = -1;
							playTimer.setInitialDelay(0);
							playTimer.restart();
						}
					}
				});
			}
		});
	}

	private void showFrame(int index)
	{
		frameIndex = index;
		ImageWrapper frame = frames.get(index);
		imagePanel.displayImage(frame.getImage());
		lblFrameInfo.setText(String.format("%s %02d:%s %s", frame.getDisplayDateStr(), frame.getHour(), frame.getTimestamp(), frame.getType()));
		if (playing)
		{
			int msOfHour = frame.getTimestamp().getMsOfHour();
			// The delay is the gap between the hour positions of this frame and the next, e.g.
			// 61750 - 61500 = 250 ms. The last frame of a file fires at once, so the next file
			// starts loading.
			playTimer.setInitialDelay((index + 1 < frames.size()) ? frames.get(index + 1).getTimestamp().getMsOfHour() - msOfHour : 0);
			playTimer.restart();
		}
	}

	/**
	 * These inner listener classes only forward to the protected handlers below.
	 */
	private class ChoiceActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			choice_actionPerformed(e);
		}
	}

	private class LstMinuteFilesListSelectionListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			lstMinuteFiles_valueChanged(e);
		}
	}

	private class PlayTimerActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			playTimer_actionPerformed(e);
		}
	}

	private class BtnPlayActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			btnPlay_actionPerformed(e);
		}
	}

	private class BtnPauseActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			btnPause_actionPerformed(e);
		}
	}

	private class BtnPreviousActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			btnPrevious_actionPerformed(e);
		}
	}

	private class BtnNextActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			btnNext_actionPerformed(e);
		}
	}

	private class BtnFullViewActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			btnFullView_actionPerformed(e);
		}
	}

	protected void choice_actionPerformed(ActionEvent e)
	{
		// A camera change lists again from the dates (level 1), a date change from the hours
		// (level 2), and an hour change lists only the minute files (level 3).
		fillChoices((e.getSource() == cboCamera) ? 1 : (e.getSource() == cboDate) ? 2 : 3);
	}

	// choosing a minute file plays from it to the end of the hour
	protected void lstMinuteFiles_valueChanged(ListSelectionEvent e)
	{
		int index = lstMinuteFiles.getSelectedIndex();
		// getValueIsAdjusting filters out intermediate events. Comparing with fileIndex ignores
		// the selection made by loadMinuteFile's own callback.
		if (!e.getValueIsAdjusting() && index >= 0 && index != fileIndex)
		{
			playing = true;
			loadMinuteFile(index);
		}
	}

	// the next frame, or the next minute file at the end of one
	protected void playTimer_actionPerformed(ActionEvent e)
	{
		if (frameIndex + 1 < frames.size())
		{
			showFrame(frameIndex + 1);
		}
		else if (playing && fileIndex + 1 < minuteFiles.size())
		{
			// While paused, a file's end stops here, so Frame > never crosses into the next minute
			// file.
			loadMinuteFile(fileIndex + 1);
		}
	}

	protected void btnPlay_actionPerformed(ActionEvent e)
	{
		// Zero delay shows the next frame now; showFrame keeps the timer going from there while
		// playing is set.
		playing = true;
		playTimer.setInitialDelay(0);
		playTimer.restart();
	}

	protected void btnPause_actionPerformed(ActionEvent e)
	{
		playing = false;
		playTimer.stop();
	}

	protected void btnPrevious_actionPerformed(ActionEvent e)
	{
		// Stepping always pauses first; at frame 0 nothing else changes.
		btnPause_actionPerformed(e);
		if (frameIndex > 0)
		{
			showFrame(frameIndex - 1);
		}
	}

	protected void btnNext_actionPerformed(ActionEvent e)
	{
		btnPause_actionPerformed(e);
		playTimer_actionPerformed(e);
	}

	protected void btnFullView_actionPerformed(ActionEvent e)
	{
		imagePanel.restoreFullView();
	}
}
