/*
 * Runs one AbsPitch window, started once through main and held in the static frm and ap, and
 * checks what it plays, scores and shows. Each test acts on the Swing event thread through edt and
 * clicks keys at points worked out from the applet's layout fields. It reads results back from
 * label texts, from an off-screen repaint of the keyboard, or from the synthesizer's voice status.
 * play clears channel 0, runs an action, then polls the sounding notes until the thread read from
 * ap.th has ended, so it returns notes in the order they started. idle resets mode, speed, volume
 * and note choice before each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.VoiceStatus;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

//====================================
//  絶対音感テスト のテスト（Xvfb とサウンドカード代役 stubs/asound.conf の下で動く）
//====================================
public class AbsPitchTest {
    /**
     * Found by title after main returns; if no frame title starts with AbsPitch it stays null and
     * startMain fails at getContentPane.
     */
    static JFrame frm;  //main()の開いたフレーム
    /**
     * Taken as component 0 of the content pane, so the cast needs the applet to be the first thing
     * main adds.
     */
    static AbsPitch ap;  //フレーム内のアプレット
    /**
     * Semitone offsets from the tonic, eight notes up to the octave: scale(60, major) gives 60,
     * 62, 64, 65, 67, 69, 71, 72.
     */
    static int[] major = {0, 2, 4, 5, 7, 9, 11, 12};  //長音階
    /**
     * scale(69, minor) gives 69, 71, 72, 74, 76, 77, 79, 81.
     */
    static int[] minor = {0, 2, 3, 5, 7, 8, 10, 12};  //短音階

    /**
     * Like Runnable but allowed to throw, so play can take lambdas that call press or pressKey.
     */
    interface Act {
        void run() throws Exception;
    }

    //	========================================
    //	main()で起動し、鍵盤が描かれるまで待つ
    //	========================================
    @BeforeClass
    public static void startMain() throws Exception {
        // Returns while the window keeps running, so the frame can be looked up next.
        AbsPitch.main(new String[] {"1"});
        // If several frames match, the last one found is kept.
        for (Frame f : Frame.getFrames()) {
            if (f.getTitle().startsWith("AbsPitch")) {
                frm = (JFrame) f;
            }
        }
        ap = (AbsPitch) frm.getContentPane().getComponent(0);
        // Polls every 50 ms, at most 200 times (about 10 s), until wc is nonzero; on timeout the
        // loop simply ends.
        for (int ii = 0; ii < 200 && ap.wc == 0; ii++) {
            Thread.sleep(50);
        }
    }

    //	========================================
    //	各テストの前: 演奏を待ち、聞くモード・単音（C4 - C5）に戻す
    //	========================================
    @Before
    public void idle() throws Exception {
        // Joins any playback thread left by the previous test so the reset below does not overlap
        // a scale still playing.
        waitPlay();
        edt(() -> {
            // Set directly, so a test that left play mode on still starts the next one in
            // listening mode.
            ap.tMode = 0;
            ap.setEnable(true);
            ap.slSpd.setValue(9);  //音階は200ms間隔
            ap.slVol.setValue(64);
            // doClick runs the button's listener, unlike setSelected, since a test may have left
            // rb1b, rb2 or rb3 chosen.
            ap.rb1a.doClick();
        });
    }

    //	===== 道具 =====
    static void edt(Runnable r) throws Exception {
        // Blocks until r has run on the event thread; a failure inside comes back wrapped in
        // InvocationTargetException, so assertions in r still fail the test.
        SwingUtilities.invokeAndWait(r);
    }

    static void waitPlay() throws Exception {
        // Null before anything has played; joining a finished thread returns at once.
        if (ap.th != null) {
            ap.th.join();
        }
        // An empty task returns only after events queued before it are handled, so label updates
        // are done before the caller reads them.
        edt(() -> { });
    }

    /**
     * ii counts from ns; keyC[ii % 12] == 1 picks a point halfway down hb, otherwise one 5 pixels
     * above hw, both measured from dyc. For note ns + 13, ii is 13 and keyC[1] decides. A note
     * below ns gives a negative index and the array access throws.
     */
    static Point keyPoint(int note) {  //鍵の中ほど（白鍵は黒鍵より下）
        int ii = note - ap.ns;
        if (ap.keyC[ii % 12] == 1) {
            return new Point(ap.x0[ii] + ap.wb / 2, ap.dyc + ap.hb / 2);
        }
        return new Point(ap.x0[ii] + ap.ww / 2, ap.dyc + ap.hw - 5);
    }

    /**
     * Dispatches a left-button press at (x, y) on the event thread, so the mouse listeners run
     * before press returns; no release or click event follows.
     */
    static void press(Component c, int x, int y) throws Exception {
        edt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    static void pressKey(int note) throws Exception {
        Point p = keyPoint(note);
        press(ap.pC, p.x, p.y);
    }

    /**
     * Paints pC into an image of its current size and samples the pixel at keyPoint, so the color
     * is what paint draws, not what is on screen.
     */
    static Color keyColor(int note) throws Exception {  //鍵盤を描いて鍵の色を読む
        BufferedImage img = new BufferedImage(ap.pC.getWidth(), ap.pC.getHeight(), BufferedImage.TYPE_INT_RGB);
        edt(() -> ap.pC.paint(img.getGraphics()));
        Point p = keyPoint(note);
        return new Color(img.getRGB(p.x, p.y));
    }

    //	========================================
    //	音が消えてから act を行い、演奏スレッドの終わりまでに鳴った音を順に返す
    //	========================================
    static List<Integer> play(Act act) throws Exception {
        // Silences channel 0 and waits up to about 1 s (200 × 5 ms) for active voices to clear, so
        // notes from before act are not counted.
        ap.midichs[0].allNotesOff();
        for (int ii = 0; ii < 200 && sounding().size() > 0; ii++) {
            Thread.sleep(5);
        }
        act.run();
        List<Integer> heard = new ArrayList<>();
        // Read after act so it is the thread that act started.
        Thread t = ap.th;
        while (true) {
            // done is taken before the sample, so one last sample is made after the thread ends
            // and a note begun just before the end is still caught.
            boolean done = !t.isAlive();  //終わった後にもう一度聞く
            for (int note : sounding()) {
                // Keeps first-heard order and drops repeats: a held note sampled many times counts
                // once, and so would a note played twice in one run.
                if (!heard.contains(note)) {
                    heard.add(note);
                }
            }
            if (done) {
                break;
            }
            // Samples every 2 ms; a note that starts and ends between two samples is not seen.
            Thread.sleep(2);
        }
        waitPlay();
        return heard;
    }

    static List<Integer> sounding() {  //チャンネル0で鳴っている音
        List<Integer> notes = new ArrayList<>();
        // Any active voice counts, so a released note whose voice is still active is reported as
        // sounding.
        for (VoiceStatus v : ap.synthe.getVoiceStatus()) {
            if (v.active && v.channel == 0) {
                notes.add(v.note);
            }
        }
        return notes;
    }

    /**
     * scale(62, major) gives 62, 64, 66, 67, 69, 71, 73, 74, the scale the play-mode test expects.
     */
    static List<Integer> scale(int tonic, int[] steps) {
        List<Integer> notes = new ArrayList<>();
        for (int step : steps) {
            notes.add(tonic + step);
        }
        return notes;
    }

    //	========================================
    //	1. 起動: 画面、楽器名、音部記号
    //	========================================
    @Test
    public void startBuildsTheWindow() {
        assertEquals("AbsPitch: 絶対音感テスト　[Ver 1.2]", frm.getTitle());
        assertEquals(810, frm.getWidth());
        assertEquals(330, frm.getHeight());
        assertTrue(ap.synthe.isOpen());
        Instrument[] ins = ap.synthe.getDefaultSoundbank().getInstruments();
        // Each of the 128 entries must equal the default soundbank's instrument at the same index,
        // once padding is trimmed from the combo text.
        assertEquals(128, ap.cbIns.getItemCount());
        for (int ii = 0; ii < 128; ii++) {
            assertEquals(ins[ii].getName(), ap.cbIns.getItemAt(ii).toString().trim());
        }
        assertNotNull(ap.imgG);
        assertNotNull(ap.imgF);
    }

    @Test(expected = NumberFormatException.class)
    public void mainTakesOnlyAnInteger() {
        AbsPitch.main(new String[] {"C4"});
    }

    //	========================================
    //	2. アプレット起動: ドキュメントベースの img/ から音部記号
    //	========================================
    @Test
    public void appletStartReadsClefsUnderTheDocumentBase() throws Exception {
        // Two levels above the working directory; the test only passes when run two levels below
        // the project root, where img/ is found.
        URL base = new File("../..").getCanonicalFile().toURI().toURL();  //プロジェクトのルート
        // Set before constructing the applet and put back to 0 in finally, even if init fails, so
        // later tests see main mode.
        AbsPitch.appletMode = 1;
        AbsPitch applet = new AbsPitch();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        try {
            edt(() -> {
                applet.init();
                applet.start();
            });
        } finally {
            AbsPitch.appletMode = 0;
            // Closes this second applet's synthesizer so only the shared one stays open.
            applet.synthe.close();
        }
        assertNotNull(applet.imgG);
        assertNotNull(applet.imgF);
    }

    //	========================================
    //	3. 単音の聞き取り: 音、採点、表示
    //	========================================
    @Test
    public void hearingSingleNoteScoresTheAnswer() throws Exception {
        // Zeroes the counters so the score reads 1 / 1 and then 1 / 2 whatever earlier tests did.
        ap.numOK = ap.numAll = 0;
        List<Integer> heard = play(ap.btnHear::doClick);
        int note = ap.recs[0];
        assertTrue(note >= 60 && note <= 72);
        assertEquals(Arrays.asList(note), heard);
        assertEquals(2, ap.tMode);  //解答待ち
        assertEquals(Arrays.asList(note), play(ap.btnHear::doClick));  //もう一度同じ音
        press(ap.pC, 1, 1);  //鍵盤の外: 採点しない
        assertEquals(0, ap.numAll);
        pressKey(note);
        // One right out of one gives 100.0%.
        assertEquals("1 / 1", ap.labYou[6].getText());
        assertEquals("( 100.0% )", ap.labAns[6].getText());

        play(ap.btnHear::doClick);
        int right = ap.recs[0];
        // Both A4 (69, 440 Hz) and A3 (57, 220 Hz) are named ラ, so the name check holds whichever
        // one is wrong.
        int wrong = right == 69 ? 57 : 69;  //A4 か A3
        pressKey(wrong);
        assertEquals("1 / 2", ap.labYou[6].getText());
        assertEquals("( 50.0% )", ap.labAns[6].getText());
        assertEquals(wrong == 69 ? "A4" : "A3", ap.labYou[2].getText());
        assertEquals("ラ", ap.labYou[3].getText());
        assertEquals("" + wrong, ap.labYou[4].getText());
        assertEquals(wrong == 69 ? "440" : "220", ap.labYou[5].getText());
        assertEquals("" + right, ap.labAns[4].getText());
        // The wrong key is painted red and the right one blue.
        assertEquals(Color.RED, keyColor(wrong));
        assertEquals(Color.BLUE, keyColor(right));
    }

    //	========================================
    //	4. 音階の聞き取り: 主音から8音、調名
    //	========================================
    @Test
    public void hearingScalePlaysEightNotesFromTheTonic() throws Exception {
        edt(ap.rb2::doClick);
        List<Integer> heard = play(ap.btnHear::doClick);
        int tonic = ap.recs[0];
        assertTrue(tonic >= 60 && tonic <= 72);
        assertEquals(scale(tonic, major), heard);
        pressKey(tonic);
        // The key name may appear on either line of labAns, depending on its spelling, so both
        // lines are joined.
        assertTrue((ap.labAns[0].getText() + ap.labAns[1].getText()).contains("長調"));

        edt(ap.rb3::doClick);
        heard = play(ap.btnHear::doClick);
        assertEquals(scale(ap.recs[0], minor), heard);
        pressKey(ap.recs[0]);
        assertTrue((ap.labAns[0].getText() + ap.labAns[1].getText()).contains("短調"));
    }

    //	========================================
    //	5. 演奏モード: クリックした音、またはその音階
    //	========================================
    @Test
    public void playModeSoundsTheClickedKeyOrItsScale() throws Exception {
        edt(ap.btnPlay::doClick);
        // Play mode marks btnPlay yellow and disables btnHear until btnPlay is clicked again.
        assertEquals(Color.YELLOW, ap.btnPlay.getBackground());
        assertFalse(ap.btnHear.isEnabled());
        assertEquals(Arrays.asList(65), play(() -> pressKey(65)));
        assertEquals("65", ap.labYou[4].getText());

        edt(ap.rb2::doClick);
        // The second press comes while the scale is playing and must be ignored, so only the D
        // major scale is heard.
        List<Integer> heard = play(() -> {
            pressKey(62);
            pressKey(64);  //演奏中のクリックは受け付けない
        });
        assertEquals(scale(62, major), heard);
        assertEquals("62", ap.labYou[4].getText());
        assertEquals(26, ap.keynoC);  //鍵盤の表示は D5 まで
        assertEquals(26, ap.keynoE);  //楽譜の音符も D5 まで
        assertFalse(ap.btnHear.isEnabled());  //演奏の後も Hearing は無効

        edt(ap.btnPlay::doClick);
        assertEquals(0, ap.tMode);
        assertTrue(ap.btnHear.isEnabled());
    }

    //	========================================
    //	6. 調の書き換え: 嬰ハ長調 と 変ニ長調、ニ長調はそのまま
    //	========================================
    @Test
    public void greenBoxSwitchesSharpAndFlatSpelling() throws Exception {
        edt(ap.btnPlay::doClick);
        edt(ap.rb2::doClick);
        // 61 has both spellings; the sharp one is shown first.
        play(() -> pressKey(61));
        assertEquals("嬰ハ長調 (#7)", ap.strKey[ap.sfKey]);
        assertEquals(24, ap.keynoE);  //C#5 は C の位置
        // Pressing (2, 2) on pE toggles the spelling and, in play mode, plays the scale again;
        // three presses go sharp, flat, sharp.
        List<Integer> again = play(() -> press(ap.pE, 2, 2));
        assertEquals("変ニ長調 (b5)", ap.strKey[ap.sfKey]);
        assertEquals(26, ap.keynoE);  //Db5 は D の位置
        assertEquals(scale(61, major), again);  //演奏モードでは弾き直す
        play(() -> press(ap.pE, 2, 2));
        assertEquals("嬰ハ長調 (#7)", ap.strKey[ap.sfKey]);

        // 62 has only a sharp spelling, so the toggle keeps ニ長調.
        play(() -> pressKey(62));
        play(() -> press(ap.pE, 2, 2));
        assertEquals("ニ長調 (#2)", ap.strKey[ap.sfKey]);
    }

    //	========================================
    //	7. 音量、演奏スピード、楽器
    //	========================================
    @Test
    public void slidersAndInstrumentListSetTheSound() throws Exception {
        edt(ap.btnPlay::doClick);
        // A higher slider value must give a larger voice volume on note 60.
        assertTrue(loudness(127) > loudness(30));

        edt(ap.rb2::doClick);
        edt(() -> ap.slSpd.setValue(10));
        // Times whole play calls, including the silence wait; over eight notes the 500 ms gaps far
        // outweigh that, so a factor of 2 is enough.
        long fast = System.nanoTime();
        play(() -> pressKey(60));
        fast = System.nanoTime() - fast;
        edt(() -> ap.slSpd.setValue(6));
        long slow = System.nanoTime();
        play(() -> pressKey(60));
        slow = System.nanoTime() - slow;
        assertTrue(slow > 2 * fast);  //100ms と 500ms 間隔

        // Selecting an index changes channel 0's program at once; going back to 0 keeps later
        // tests on the first instrument.
        edt(() -> ap.cbIns.setSelectedIndex(40));
        assertEquals(40, ap.midichs[0].getProgram());
        edt(() -> ap.cbIns.setSelectedIndex(0));
        assertEquals(0, ap.midichs[0].getProgram());
    }

    /**
     * Returns the loudest active voice on note 60, or 0 if none is still active after play and the
     * 50 ms wait.
     */
    static int loudness(int vel) throws Exception {  //音量スライダーの値で C4 を弾き、声部の音量を返す
        edt(() -> ap.slVol.setValue(vel));
        play(() -> pressKey(60));
        Thread.sleep(50);  //声部の音量が計算されるまで
        int max = 0;
        for (VoiceStatus v : ap.synthe.getVoiceStatus()) {
            if (v.active && v.note == 60) {
                max = Math.max(max, v.volume);
            }
        }
        return max;
    }

    //	========================================
    //	調名と #/b の選び方（長調・短調: どちらも無し、片方、両方）
    //	========================================
    @Test
    public void checkKeyNamesTheKeyAndPicksItsSpelling() throws Exception {
        // Each row sets kTest and the tonic directly and calls checkKey without playing; an empty
        // name means that spelling does not exist, and sfKey is the index into strKey of the
        // spelling shown.
        Object[][] cases = {  //kTest, 主音, sfKey, #系の調名, b系の調名
            {2, 60, 0, "ハ長調", ""},
            {2, 62, 0, "ニ長調 (#2)", ""},
            {2, 65, 1, "", "ヘ長調 (b1)"},
            {2, 61, 0, "嬰ハ長調 (#7)", "変ニ長調 (b5)"},
            {3, 69, 0, "イ短調", ""},
            {3, 64, 0, "ホ短調 (#1)", ""},
            {3, 60, 1, "", "ハ短調 (b3)"},
            {3, 63, 0, "嬰ニ短調 (#6)", "変ホ短調 (b6)"},
        };
        for (Object[] c : cases) {
            edt(() -> {
                ap.kTest = (Integer) c[0];
                ap.recs[0] = (Integer) c[1];
                ap.checkKey();
            });
            // Failure message naming the row, e.g. 61 followed by both key names.
            String what = c[1] + " " + c[3] + c[4];
            assertEquals(what, c[2], ap.sfKey);
            assertEquals(what, c[3], ap.strKey[0]);
            assertEquals(what, c[4], ap.strKey[1]);
        }
        //	--- 名前の無い欄は空白のまま（変ホ長調の 調１）---
        edt(ap.btnPlay::doClick);
        edt(ap.rb2::doClick);
        edt(() -> ap.slSpd.setValue(10));
        play(() -> pressKey(63));
        // A missing name is shown as two full-width spaces, not an empty string.
        assertEquals("　　", ap.labYou[0].getText());
        assertEquals("変ホ長調 (b3)", ap.labYou[1].getText());
    }

    //	========================================
    //	鍵盤: 黒鍵が白鍵より優先、C3 - C6、鍵盤の外
    //	========================================
    @Test
    public void keyboardPrefersBlackKeysAndSpansC3ToC6() throws Exception {
        edt(ap.btnPlay::doClick);
        int x = ap.x0[1] + ap.wb / 2;  //C#3 の中ほど、C3 の白鍵の上
        play(() -> press(ap.pC, x, ap.dyc + ap.hb / 2));
        assertEquals("49", ap.labYou[4].getText());
        // 5 pixels below hb is past the black key, so the same x now hits the white key, 48.
        play(() -> press(ap.pC, x, ap.dyc + ap.hb + 5));
        assertEquals("48", ap.labYou[4].getText());
        // dxc / 2 lies left of the first key, so keyno becomes -1; press is used instead of play
        // because nothing is played.
        press(ap.pC, ap.dxc / 2, ap.dyc + ap.hw / 2);  //左の余白
        assertEquals(-1, ap.keyno);
        edt(ap.btnPlay::doClick);

        // rb1b widens single notes to 48 - 84, so 84 is a key that can be answered.
        edt(ap.rb1b::doClick);
        play(ap.btnHear::doClick);
        assertTrue(ap.recs[0] >= 48 && ap.recs[0] <= 84);
        // Answering 84, right or wrong, shows it as C6 on labYou.
        pressKey(84);
        assertEquals("C6", ap.labYou[2].getText());
        assertEquals("84", ap.labYou[4].getText());
    }
}
