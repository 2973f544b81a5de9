/*
 * Runs an absolute-pitch trainer, as an applet or in a JFrame, that plays random notes or major
 * and minor scales through a MIDI synthesizer and lets the user answer by clicking a drawn 37-key
 * keyboard. init opens the synthesizer, builds the controls and wires the listeners. hearSound
 * fills recs, the notes to play, and starts a worker thread whose run() plays them on channel 0
 * and then switches tMode to 2 to wait for an answer. A click on the keyboard panel in that state
 * scores the guess against recs[0] and fills the answer rows, while the staff panel draws the
 * answer, the guess and the key signature. Every part shares plain instance fields such as tMode,
 * keyno, recs and sfKey, and setEnable locks the controls while the worker thread plays.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//====================================
//  絶対音感テスト
//====================================
public class AbsPitch extends JApplet implements FocusListener, Runnable {
    //	===== 動作モード =====
    static String version = "[Ver 1.2]";  //リリース番号
    /**
     * Set to 0 by main before the instance is built, so init skips getDocumentBase and JPanelE
     * loads the clef images from files instead of URLs.
     */
    static int appletMode = 1;  //1=applet, 0=Application
    /**
     * Filled from the first command-line argument; Integer.parseInt throws NumberFormatException
     * if that argument is not a number.
     */
    static int param0 = 0;  //param0=main(args)のパラメータ
    /**
     * Handed to each new Thread so that run() executes on this same instance and sees its fields.
     */
    AbsPitch pf = this;  //mainフレーム
    /**
     * A fresh thread is created for every playback, and the field keeps only the latest one.
     */
    Thread th;  //スレッド
    Image imgG = null;  //Ｇ音部記号
    Image imgF = null;  //Ｆ音部記号
    /**
     * Document base of the applet, set in init; JPanelE resolves the clef image URLs against it,
     * so it must be set before pE is built.
     */
    URL getDB = null;  //画像インターネットアクセス
    //	===== 部品関係 =====
    JPanel pN = new JPanel();  //上段パネル
    /**
     * The four radio buttons set kTest to 0, 1, 2 and 3 through the shared action listener.
     */
    JRadioButton rb1a = new JRadioButton("単　音（C4 - C5）", true);  //1オクターブ検索
    JRadioButton rb1b = new JRadioButton("単　音（C3 - C6）");  //2オクターブ検索
    JRadioButton rb2 = new JRadioButton("長音階（major scale）");  //長音階
    JRadioButton rb3 = new JRadioButton("短音階（minor scale）");  //短音階
    JLabel labVol = new JLabel("音　量", JLabel.CENTER);  //ラベル音量
    JLabel labSpd = new JLabel("演奏ｽﾋﾟｰﾄﾞ", JLabel.CENTER);  //ラベル演奏速度
    JLabel labIns = new JLabel("楽　器　名", JLabel.CENTER);  //ラベル楽器名
    JButton btnHear = new JButton("Hearing(音を聞く)");  //聴覚優位
    /**
     * Each press toggles tMode between 0 (listen) and 1 (free play).
     */
    JButton btnPlay = new JButton("Play（演奏する）");  //視覚優位
    JButton btnDumy = new JButton("");  //デミー
    /**
     * The 0..127 range matches the MIDI note-on velocity range, and the start value 64 equals the
     * initial vel.
     */
    JSlider slVol = new JSlider(JSlider.HORIZONTAL, 0, 127, 64);  //音量スライダー
    /**
     * run uses 1100 - spd * 100 ms per scale note, so 0 gives 1100 ms and 10 gives 100 ms.
     */
    JSlider slSpd = new JSlider(JSlider.HORIZONTAL, 0, 10, 5);  //速度スライダー
    /**
     * Holds 128 slots until initItemIns swaps in an array sized to the instruments actually found.
     */
    Object[] itemIns = new Object[128];  //楽器名配列
    JComboBox cbIns;  //楽器名コンボボックス
    JPanelC pC = new JPanelC();  //中央鍵盤パネル(視覚優位)
    /**
     * Built inside init rather than here, because its constructor reads getDB, which init has to
     * set first.
     */
    JPanelE pE;  //楽譜パネル(視覚優位)
    JPanel pS = new JPanel();  //下段パネル(音声情報）
    JLabel labT0a = new JLabel("調１", JLabel.CENTER);  //調１
    JLabel labT0b = new JLabel("調２", JLabel.CENTER);  //調２
    JLabel labT1 = new JLabel("主音（CDE）", JLabel.CENTER);  //音名ABC
    JLabel labT2 = new JLabel("主音（ドレミ）", JLabel.CENTER);  //ドレミ
    JLabel labT3 = new JLabel("note #", JLabel.CENTER);  //ノート番号
    JLabel labT4 = new JLabel("周波数（Hz）", JLabel.CENTER);  //周波数
    JLabel labT5 = new JLabel("正答率", JLabel.CENTER);  //正答率
    JLabel labYouH = new JLabel("あなたの解答", JLabel.CENTER);  //「あなたの解答」
    /**
     * Seven cells per row: two key names, note name with octave, solfège name, MIDI number,
     * frequency and score.
     */
    JLabel[] labYou = new JLabel[7];  //「あなたの解答」配列
    JLabel labAnsH = new JLabel("正　解　は", JLabel.CENTER);  //「正　解　は」
    JLabel[] labAns = new JLabel[7];  //「正　解」配列
    //	===== マウス・鍵盤関係 =====
    int xpos = 0;  //マウス操作のＸ座標(ピクセル)
    int ypos = 0;  //マウス操作のＹ座標(ピクセル)
    /**
     * Index into the keyboard, 0..nn-1, so the MIDI note is ns + keyno; -1 means nothing is
     * selected and hides every highlight.
     */
    int keyno = -1;  //キーポジション No(鍵盤内)
    /**
     * run derives this from keyno; it moves up one key when flats are used, so that a black key
     * lands on the staff step of the next white key.
     */
    int keyno0 = -1;  //basic調の移調先キーポジションNo
    /**
     * Keyboard index of the scale note that is sounding in play mode, advanced by run so paintC
     * can highlight it.
     */
    int keynoC = -1;  //移調可能の場合のキーポジションNo(中央鍵盤用）
    /**
     * Staff index of the current scale note, moved one staff step (one white key) per note by run.
     */
    int keynoE = -1;  //移調可能の場合のキーポジションNo(楽譜用）
    int vel = 64;  //音量(ベロシティ)
    int spd = 5;    //演奏速度
    String m = "";  //入力した音名
    /**
     * Index 0 holds the sharp spelling of the key and index 1 the flat spelling; "" means that
     * spelling does not exist.
     */
    String[] strKey = {"", ""};  //調名(0:Basic　1:移調後)
    int[] nKey = {0, 0};  //#(b)の数(0:Basic　1:移調後)
    /**
     * Chooses which entry of strKey and nKey is drawn; it is flipped by a click on the staff
     * panel's green box.
     */
    int sfKey = 0;  //移調番号 0:Basic 1:移調後
    int kTest = 0;  //「絶対音感テスト」４種	0:単音（1オクターブ）　1:単音（2オクターブ） 	2:長音階 　3:短音階
    /**
     * Moves 0 to 2 when run finishes a heard question, 2 back to 0 when the guess is clicked, and
     * 0 and 1 with the Play button.
     */
    int tMode = 0;  //トレーニングモード(絶対音感) 0: 音を聞く／ 1: 演奏にチャレンジ／ 2: 音を当てる
    /**
     * Number of recs entries that run plays: 1 for single notes, 8 for a scale.
     */
    int nr = 0;  //演奏音数
    /**
     * recs[0] is the single note or scale tonic and is also the correct answer; recs[1..7] are the
     * remaining scale notes.
     */
    int[] recs = new int[8];  //MIDIノートNo.(記録)
    int insindex = 0;  //楽器名コンボボックスのインデックス
    /**
     * numAll and numOK count only guesses made with a click after a heard question.
     */
    int numAll = 0;  //試行回数
    int numOK = 0;  //正答回数
    //	===== 中央鍵盤サイズ関係 =====
    int wc, hc;  //canvasの幅、高さ
    /**
     * Left and right margin of the keyboard; dyc below is the top and bottom margin.
     */
    final int dxc = 10;  //鍵盤余白
    final int dyc = 25;
    /**
     * ns = 48 up to ne = 84 spans C3 to C6: 37 keys, 22 of them white (three octaves of 7 plus the
     * top C).
     */
    int ns = 48;  //開始MIDIノートナンバー
    int ne = 84;  //最後のMIDIノートナンバー
    int nn = ne - ns + 1;  //キー数
    int nwk = 22;  //白鍵数
    /**
     * Left x of every key, recomputed by setKeySize on each paint and read by the mouse handlers.
     */
    int[] x0 = new int[nn];  //白黒鍵盤の左上のｘ
    int y0;  //白鍵の左上のｙ 
    int ww;  //白鍵の幅 
    int wb;  //黒鍵の幅
    int hw;  //白鍵の高さ 
    int hb;  //黒鍵の高さ
    //	===== 楽譜関係 =====
    int we, he;  //楽譜パネル関係
    final int dxe = 5;  //鍵盤余白
    final int dye = 0;
    Color colBtn;
    /**
     * Background colour of the radio buttons.
     */
    Color colRbt = new Color(0xffeecc);  //独自色(ラジオボタン背景色)
    Color colYou = Color.RED;  //プレイヤの選んだ音符色
    Color colAns = Color.BLUE;  //答の色
    //	===== ユーティリティ =====
    Random rand = new Random();  //乱数発生器
    String sf = "";  //#(b)記号
    //	===== 音名、変化記号、調名 配列 =====
    String[] onkaiABC = { "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B", "C"};
    /**
     * Major key names on the sharp side per tonic pitch class; entries made only of full-width
     * spaces mean no such key, and setOnkaiIroha later appends suffixes to the others.
     */
    String[] onkaiIroMa = {"ハ", "嬰ハ", "ニ", "　　", "ホ", "　", "嬰ヘ", "ト", "　　", "イ", "　　", "ロ", "ハ"};
    /**
     * Sharps in the major key on each pitch class, -1 where no sharp spelling is used; for example
     * index 7 gives 1 and index 2 gives 2.
     */
    int[] sfMa = {0, 7, 2, -1, 4, -1, 6, 1, -1, 3, -1, 5, -1};
    String[] onkaiIroMb = {"　", "変ニ", "　", "変ホ", "　", "ヘ", "変ト", "　", "変イ", "　", "変ロ", "変ハ", "　"};
    /**
     * Flats in the major key per pitch class, -1 where none; for example index 5 gives 1 and index
     * 10 gives 2.
     */
    int[] sfMb = {-1, 5, -1, 3, -1, 1, 6, -1, 4, -1, 2, 7, -1};
    String[] onkaiIroma = {"　", "嬰ハ", "　", "嬰ニ", "ホ", "　", "嬰ヘ", "　", "嬰ト", "イ", "嬰イ", "ロ", "ハ"};
    /**
     * Sharps in the minor key per pitch class; for example index 9 gives 0 and index 4 gives 1.
     */
    int[] sfma = {-1, 4, -1, 6, 1, -1, 3, -1, 5, 0, 7, 2, -1};
    String[] onkaiIromb = {"ハ", "　　", "ニ", "変ホ", "　", "ヘ", "　　", "ト", "変イ", "　", "変ロ", "　", "ハ"};
    /**
     * Flats in the minor key per pitch class; for example index 2 gives 1 and index 0 gives 3.
     */
    int[] sfmb = {3, -1, 1, 6, -1, 4, -1, 2, 7, -1, 5, -1, 3};
    String[] onkaiDoremi = {"ド", "ド#", "レ", "レ#", "ミ", "ファ", "ファ#", "ソ", "ソ#", "ラ", "ラ#", "シ", "ド"};
    //	===== 音名／黒鍵の場合は 1 =====
    int[] keyC = { 0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0, 0};
    //	===== High音１オクターブ 長調・短調　MIDIノートNo. =====
    int[] high0M = { 0, 2, 4, 5, 7, 9, 11, 12};
    int[] high0m = { 0, 2, 3, 5, 7, 8, 10, 12};
    //	===== #調号、(b)調号 最初の音の上下関係 =====
    int[] keysharp = { 26, 23, 27, 24, 21, 25, 22};
    int[] keyflat = { 22, 25, 21, 24, 20, 23, 19};
    //	===== キーポジションごとの楽譜上のY位置 =====
    int[] y4 = { 7, 7, 8, 8, 9, 10, 10, 11, 11, 12, 12, 13, 16, 16, 17, 17, 18, 19, 19, 20, 20, 21, 21, 22, 23, 23, 24, 24, 25, 26, 26, 27, 27, 28, 28, 29, 30};
    //	===== MIDI世界 =====  
    Synthesizer synthe = null;  // MIDI音源
    Instrument[] instrs = null;  // Instruments
    Soundbank sb = null;
    /**
     * Only channel 0 is used, both for notes and for program changes.
     */
    MidiChannel[] midichs = null;  // MIDIチャンネル
    /**
     * Note that was last switched on; run and the keyboard handler switch it off before the next
     * note, and it starts at 0.
     */
    int lastnote;  // 最後のノート No
    //  ===== 便利ツール関係 =====
    DecimalFormat df1 = new DecimalFormat("0.0");  //小数点以下１桁
    Border border2 = BorderFactory.createLineBorder(new Color(0x990000), 2);  //枠線（２ピクセル）

    //	========================================
    //  	Appllication時のmain処理
    //	========================================
    public static void main(String[] args) {
        // Must come before the constructor call so that init and JPanelE take the application
        // paths.
        appletMode = 0;
        if (args.length > 0) {
            param0 = Integer.parseInt(args[0]);
        }
        JFrame frm = new JFrame("AbsPitch: 絶対音感テスト　" + version);
        // The String constructor calls init itself, because no applet container does it here.
        frm.getContentPane().add(new AbsPitch("Win"));
        frm.setSize(810, 330);
        frm.setVisible(true);
        frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }

    //	========================================
    //		コンストラクタ
    //	========================================
    public AbsPitch() {
    }

    //	========================================
    //		コンストラクタ init()を呼び出すときに使う
    //	========================================
    public AbsPitch(String win) {
        // The no-argument constructor leaves setup to the applet container, which calls init.
        init();
    }


    //	========================================
    //	画面部品初期処理
    //	========================================
    @Override
    public void init() {
        //	=== 入力元の確認 ===
        if (appletMode == 1) {
            // getDocumentBase is only meaningful inside an applet container, hence the guard.
            getDB = getDocumentBase();
        }
        //	=== 簡単音源の初期化 ===
        try {
            synthe = MidiSystem.getSynthesizer(); //シンセサイザ作成
            // If there is no synthesizer, or it cannot be opened, init stops before any widgets are built.
            if (synthe == null) {
                System.err.println("getSynthesizer() failed");
                return;
            }
            // Opening can throw; the catch prints the error and returns before any widget is
            // built.
            synthe.open();   //シンセサイザを開く
        } catch (Exception e) {  //処理エラー
            e.printStackTrace();
            return;
        }
        // Channel 0 of this array is used everywhere below.
        midichs = synthe.getChannels();  // チャンネル取得
        //	=== 楽器セットアップ ===
        sb = synthe.getDefaultSoundbank();  // デフォルトのSoundbank Instrument取得
        if (sb != null) {
            System.err.println("sb.getDescription: " + sb.getDescription());
            System.err.println("sb.getName: " + sb.getName());
            System.err.println("sb.getVendor: " + sb.getVendor());
            System.err.println("sb.getVersion: " + sb.getVersion());
            instrs = sb.getInstruments();
            System.err.println("+++sb.getInstruments()+++");
            System.err.println("sb: " + sb);
        } else {
            instrs = synthe.getAvailableInstruments();  // デフォルトのPatch Instrument取得
            System.err.println("+++synthe.getAvailableInstruments()+++");
        }
        System.err.println("instrs: " + instrs);
        // Logs only the first ten instruments and the last one.
        for (int ii = 0; ii < instrs.length; ii++) {
            if (ii < 10 || ii > instrs.length - 2) {
                System.err.println("i=" + ii + "  instrs=" + instrs[ii]);
            }
        }
        // With no instruments the setup goes on with nothing loaded; a failed load of the first
        // instrument stops init before the widgets are built.
        if (instrs.length == 0) {
            System.err.println("instrs.length = 0");
        } else if (synthe.loadInstrument(instrs[0]) == false) {
            System.err.println("loadInstrument() failed");
            return;
        }
        //	=== 部品配置 ===
        Container cp = this.getContentPane();
        cp.setLayout(new BorderLayout());  //レイアウト：ボーダレイアウト
        //	--- 上段パネル ---
        pN.setLayout(new GridLayout(2, 6));  //　レイアウト: グリッドレイアウト
        // Groups the four radio buttons so that selecting one clears the others.
        ButtonGroup group = new ButtonGroup(); //ラジオボタンのグループ
        //		パネル１．１段目：左から　1.単音(1オクターブ)　2.長音階　3.「聴覚優位」ボタン　4.音量ラベル　5.速度ラベル　6.楽器名ラベル
        pN.add(rb1a);
        group.add(rb1a);
        rb1a.setBackground(colRbt);
        pN.add(rb2);
        group.add(rb2);
        rb2.setBackground(colRbt);
        pN.add(btnHear);
        pN.add(labVol);
        setBF2(labVol);
        pN.add(labSpd);
        setBF2(labSpd);
        pN.add(labIns);
        setBF2(labIns);
        //		パネル2．2段目：左から　1.　↓２オクターブ検索　2.　短調　3.　「演奏にトライする」ボタン　4.音量スライダー　5.速度スライダー　6.楽器名コンボボックス
        pN.add(rb1b);
        group.add(rb1b);
        rb1b.setBackground(colRbt);
        pN.add(rb3);
        group.add(rb3);
        rb3.setBackground(colRbt);
        pN.add(btnPlay);
        // A major spacing of 127 puts labels only at 0 and 127.
        slVol.setMajorTickSpacing(127);
        slVol.setMinorTickSpacing(10);
        slVol.setPaintLabels(true);
        slVol.setPaintTicks(true);
        pN.add(slVol);
        slSpd.setMajorTickSpacing(5);
        slSpd.setMinorTickSpacing(1);
        slSpd.setPaintLabels(true);
        slSpd.setPaintTicks(true);
        pN.add(slSpd);
        // Has to run before the combo box is built, because the box is created from itemIns.
        initItemIns();
        cbIns = new JComboBox(itemIns);
        if (itemIns.length > 0) {
            cbIns.setSelectedIndex(0);
        }
        pN.add(cbIns);
        //		--- 上段パネル配置 ---
        cp.add(pN, BorderLayout.NORTH);
        //  --- 中央パネル（鍵盤）配置 ---
        cp.add(pC, BorderLayout.CENTER);
        pC.setBorder(border2);   //暗赤色ボーダー
        //	--- 下段パネル ---
        pS.setLayout(new GridLayout(3, 8));  //3行×8列のグリッド
        //		--- 配置：左から　1.調１　2.調２　3.主音ABC　4.主音ド　5.note# 6.周波数 7.正答率
        pS.add(new JLabel());
        pS.add(labT0a);
        setBF2(labT0a);
        pS.add(labT0b);
        setBF2(labT0b);
        pS.add(labT1);
        setBF2(labT1);
        pS.add(labT2);
        setBF2(labT2);
        pS.add(labT3);
        setBF2(labT3);
        pS.add(labT4);
        setBF2(labT4);
        pS.add(labT5);
        setBF2(labT5);
        //		--- 配置：左端から　１．「あなたの解答」　２．〜７．　ユーザの選択した音
        pS.add(labYouH);
        setBF2(labYouH);
        for (int ii = 0; ii < labYou.length; ii++) {
            labYou[ii] = new JLabel("", JLabel.CENTER);
            pS.add(labYou[ii]);
            setBF1(labYou[ii]);
            labYou[ii].setForeground(colYou);
        }
        //		--- 配置：左端から　１．「正　解　は」　２．〜７．　正答
        pS.add(labAnsH);
        setBF2(labAnsH);
        for (int ii = 0; ii < labAns.length; ii++) {
            labAns[ii] = new JLabel("", JLabel.CENTER);
            pS.add(labAns[ii]);
            setBF1(labAns[ii]);
        }
        //		--- 下段パネル配置 ---
        cp.add(pS, BorderLayout.SOUTH);
        //	--- 右パネル（楽譜） ---
        pE = new JPanelE();
        pE.setBackground(Color.GRAY);
        cp.add(pE, "East");
        //  === ボタン等の設定 ===
        ActionListener al = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object src = e.getSource();
                if (src == btnHear) {  //「音を聞く」
                    hearSound();
                } else if (src == btnPlay) {  //「演奏にトライ」
                    // Toggles between listen mode and free play; entering play mode marks the
                    // button yellow and locks the Hear button.
                    if (tMode == 0) {
                        tMode = 1;  // 演奏モード
                    } else {
                        tMode = 0;
                    }
                    if (tMode == 0) {  //演奏モードでない場合
                        btnPlay.setBackground(colBtn);  //ボタンの色を戻す
                        btnHear.setEnabled(true);
                    } else {  //演奏モードの場合
                        btnPlay.setBackground(Color.YELLOW);
                        btnHear.setEnabled(false);
                    }
                } else if (src == rb1a) { //「単音（1オクターブ）」
                    kTest = 0;
                } else if (src == rb1b) {   //「単音（2オクターブ）」
                    kTest = 1;
                } else if (src == rb2) { //「長音階」
                    kTest = 2;
                } else if (src == rb3) { //「短音階」
                    kTest = 3;
                }
                // keyno becomes -1 here, so the keyboard and staff highlights go away on the
                // repaint.
                setYouAns(0, 0);
                pC.requestFocus(); //鍵盤部に強制フォーカス
                repaint();
            }
        };
        btnHear.addActionListener(al);
        btnPlay.addActionListener(al);
        rb1a.addActionListener(al);
        rb1b.addActionListener(al);
        rb2.addActionListener(al);
        rb3.addActionListener(al);
        //	--- スライダーの設定 ---
        ChangeListener sl = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                Object src = e.getSource();
                if (src == slVol) {  //音量
                    vel = slVol.getValue();
                }
                if (src == slSpd) {  //演奏速度
                    spd = slSpd.getValue();
                }
            }
        };
        slVol.addChangeListener(sl);
        slSpd.addChangeListener(sl);
        //	--- コンボボックス設定 ---
        ItemListener cbh = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getSource() == cbIns) { //楽器
                    insindex = cbIns.getSelectedIndex();
                    changeInstrument();
                }
                //ホームポジションに戻す
                pC.requestFocus(); //鍵盤部に強制フォーカス
            }
        };
        cbIns.addItemListener(cbh);
        //ホームポジションに戻す
        pC.requestFocus(); //鍵盤部に強制フォーカス
        //	--- ベースカラーの設定 ---
        colBtn = btnPlay.getBackground();
        //	--- 音名、変化記号、調名 配列 ---
        setOnkaiIroha();
        //	--- 画面更新 ---
        repaint();
    }

    //	========================================
    //	コンボボックスに音色名を初期設定
    //	========================================
    public void initItemIns() {
        // Without instruments the combo box keeps the 128 empty slots.
        if (instrs == null) {
            return;
        }
        // Capped at 128 slots, the number of MIDI program numbers.
        itemIns = new Object[Math.min(instrs.length, itemIns.length)];  //楽器数に合わせる（空欄を作らない）
        // Each name is cut out of the instrument's toString text, starting 11 characters after the
        // "Instrument" marker and ending at " bank".
        for (int ii = 0; ii < instrs.length; ii++) {
            String insname = instrs[ii].toString();
            //	--- 表示用コンボボックス(itemIns)配列初期化 ---
            int bankIndex = insname.indexOf("Instrument");  //"Instrument"文字列の開始位置
            int bankIndex2 = insname.indexOf(" bank");  //" bank"文字列の開始位置
            if (bankIndex < 0 || bankIndex2 < 0) {  //打楽器セット("Drumkit: ...")は最後に並ぶので、ここで打ち切る
                // Cuts the array to the ii names parsed so far.
                itemIns = Arrays.copyOf(itemIns, ii);
                break;
            }
            itemIns[ii] = insname.substring(bankIndex + 11, bankIndex2);  // "Instrument"文字列と" bank"文字列の間を取得
            // Stops at 128 entries at most: itemIns is never longer than 128.
            if (ii == itemIns.length - 1) {
                break;
            }
        }
    }

    //	========================================
    //	指定された音色／Bank に切り替える
    //	========================================
    public void changeInstrument() {
        // Reads bank and preset numbers back out of the instrument's text; for a tail like "bank
        // #0 preset #5" this gives bank 0 and preset 5, and parseInt throws if the text has
        // another layout.
        String insname = instrs[insindex].toString();
        int bankIndex = insname.indexOf("bank");  //"bank"開始位置
        int presetIndex = insname.indexOf("preset");  //"preset"開始位置
        int  bankNum = Integer.parseInt(insname.substring(bankIndex + 6, presetIndex - 1).trim());
        int  presetNum = Integer.parseInt(insname.substring(presetIndex + 8).trim());
        // The instrument is loaded before the program change so that the channel can find it.
        synthe.loadInstrument(instrs[insindex]);	//音色切替前の必須手続き
        // Applies the bank and program to channel 0, which every note uses.
        midichs[0].programChange(bankNum, presetNum);  // 音色設定
    }

    //	===============================
    //	調チェック
    //	===============================
    public void checkKey() {
        // Must be called after recs[0] is set; it uses only the tonic's pitch class, so C4 and C5
        // give the same key.
        int nk0 = recs[0] % 12;  //変化記号無し基準音の（ノートNo. MOD 12)
        //  ----- 結果クリア -----
        sfKey = 0;
        strKey[0] = strKey[1] = "";
        nKey[0] = nKey[1] = 0;
        //  ----- 調チェック -----
        if (kTest == 2) { //--- 長音階 ---
            if (sfMa[nk0] >= 0) {
                nKey[0] = sfMa[nk0];
                strKey[0] = onkaiIroMa[nk0];
            }
            if (sfMb[nk0] >= 0) {
                nKey[1] = sfMb[nk0];
                strKey[1] = onkaiIroMb[nk0];
            }
        } else {   //--- 短調階 ---
            if (sfma[nk0] >= 0) {
                nKey[0] = sfma[nk0];
                strKey[0] = onkaiIroma[nk0];
            }
            if (sfmb[nk0] >= 0) {
                nKey[1] = sfmb[nk0];
                strKey[1] = onkaiIromb[nk0];
            }
        }
        // Both counts are 0 when neither spelling has accidentals, for example C major (sfMa[0] =
        // 0, sfMb[0] = -1), so sfKey stays 0.
        if (nKey[0] + nKey[1] == 0) { // 移調無し
            return;
        }
        // Flats are chosen only when the sharp count is 0 and the flat count is not; for example F
        // major (sfMa[5] = -1, sfMb[5] = 1) gives sfKey 1, while C# major (7 sharps, 5 flats)
        // stays on sharps.
        if (nKey[0] == 0) {
            sfKey = 1;  //bの場合
        }
    }

    //	========================================
    //	アクション 自動的にcanvasにフォーカスをもたせる
    //	========================================
    public void focusGained(FocusEvent e) {  //フォーカスを取得ときの処理
        // Pushes focus back to the keyboard panel whenever the applet gains or loses it.
        pC.requestFocus(); //鍵盤部に強制フォーカス
    }

    //	========================================
    //	フォーカスを失うときの処理
    //	========================================
    public void focusLost(FocusEvent e) {
        pC.requestFocus(); //鍵盤部に強制フォーカス
    }

    //	========================================
    //	アクション 「音を聞く」
    //	========================================
    public void hearSound() {
        // Reseeds from the current time on every call.
        rand.setSeed(new Date().getTime()); //乱数Seedセット
        // Pressing Hear while a guess is pending cancels it and replays the same recs and nr,
        // since no new notes are drawn; run then sets tMode back to 2.
        if (tMode == 2) {   //解答待ちの場合
            tMode = 0;  // 解答待ちキャンセル
        } else if (kTest == 0) {    //単音（1オクターブ）
            // ns + 12 = 60, and nextInt(13) adds 0..12, so the note is 60..72 (C4..C5).
            recs[0] = ns + 12 + rand.nextInt(13);
            nr = 1;  //一音
        } else if (kTest == 1) {    //単音（2オクターブ）
            // nextInt(nn) adds 0..36, giving 48..84 over the whole keyboard.
            recs[0] = ns + rand.nextInt(nn);
            nr = 1;  //一音
        } else {    //音階
            // The tonic stays within C4..C5, so the top note, tonic + 12, reaches at most 84.
            recs[0] = ns + 12 + rand.nextInt(13);
            // checkKey needs the new tonic, so it runs after recs[0] is set.
            checkKey();
            for (int ii = 1; ii < 8; ii++) {
                if (kTest == 2) {
                    recs[ii] = recs[0] + high0M[ii]; // high0M[] はdurスケール(major)
                } else {
                    recs[ii] = recs[0] + high0m[ii]; // high0m[] はmollスケール(minor)
                }
            }
            nr = 8;  //８音
        }
        // Clears the guess and answer rows and resets keyno before the new question.
        setYouAns(0, 0);
        // Controls stay locked until run re-enables them after the notes end.
        setEnable(false);  //ボタン等を一時無効にする
        th = new Thread(pf);
        th.start();         //スレッド開始
    }

    //	========================================
    //　クラス内クラス	JPanel2 １行表示
    //	========================================
    class JPanel2 extends JPanel {

        //	========================================
        //	JPanel2 コンストラクタ
        //	========================================
        public JPanel2() {
            // A keyboard panel with the same drawing and hit test as JPanelC, but whose press
            // handler does no scoring, no key check and no note-off.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    xpos = e.getX();  //マウスのX座標
                    ypos = e.getY();  //マウスのY座標
                    //----------------------------------------------------
                    if (tMode == 0) {  //音を聞くモード
                        return;
                    } else if (tMode == 1 && !btnPlay.isEnabled()) { //演奏モードだが受付不可
                        return;
                    }
                    int nd = 0;
                    keyno = -1;
                    //	--- 黒鍵チェック ---
                    if (xpos > dxc && xpos < wc - dxc && ypos > dyc && ypos < dyc + hb) { //鍵盤範囲内の場合
                        for (int ii = 0; ii < nn; ii++) {
                            if (keyC[ii % 12] == 1) {  //黒鍵の場合
                                if (xpos >= x0[ii] && xpos <= x0[ii] + wb) { //選択のキーポジションと一致した場合
                                    nd = ns + ii;  //MIDIノートNo.
                                    m = onkaiABC[ii % 12];  //入力した音名
                                    keyno = ii;  //キーポジション No.
                                    break;
                                }
                            }
                        }
                    }
                    //	--- 白鍵チェック ---
                    if (keyno == -1 && xpos > dxc && xpos < wc - dxc && ypos > dyc && ypos < dyc + hw) { //鍵盤範囲内の場合
                        for (int ii = 0; ii < nn; ii++) {
                            if (keyC[ii % 12] == 0) {  //白鍵の場合
                                if (xpos >= x0[ii] && xpos <= x0[ii] + ww) { //選択のキーポジションと一致した場合
                                    nd = ns + ii;  //MIDIノートNo.
                                    m = onkaiABC[ii % 12];  //入力した音名
                                    keyno = ii;  //キーポジション No.
                                    break;
                                }
                            }
                        }
                    }
                    //	--- ユーザーの選んだ「あなたの解答」セット ---
                    setYouAns(1, 0);
                    //	--- 演奏モード --- （鍵盤を押したら演奏）
                    if (tMode == 1) {
                        recs[0] = nd;  //演奏するMIDIノートNo.
                        // kTest 0 and 1 play one note; the scale tests build all eight notes from
                        // the clicked key.
                        if (kTest < 2) {    //単音
                            nr = 1;
                        } else {  //音階
                            for (int ij = 1; ij < 8; ij++) {
                                if (kTest == 2) {
                                    recs[ij] = recs[0] + high0M[ij]; // high0M[] はdurスケール(major)
                                } else {
                                    recs[ij] = recs[0] + high0m[ij]; // high0m[] はmollスケール(minor)
                                }
                            }
                            nr = 8;
                        }
                        setEnable(false);
                        th = new Thread(pf);
                        th.start();         //スレッド開始
                    } else {  //音当てモード
                        tMode = 0;
                        setYouAns(1, 1); //1: 答え合わせ
                        setEnable(true);
                    }
                    repaint();
                }
            });
        }

        @Override
        public void paint(Graphics g) {  // canvas描画
            // Sizes are recomputed on every paint, so x0 and the key sizes follow the panel's
            // current size.
            super.paint(g);
            wc = this.getWidth();  //canvasの幅
            hc = this.getHeight();	//canvasの高さ
            //	--- 鍵盤のサイズ再設定 ---
            setKeySize();  //画面サイズ　鍵盤サイズ
            //	--- 1行表示 ---
            paint2(g);
        }

        public void paint2(Graphics g) {  // 鍵盤パネル(1行表示)
            //	--- 鍵盤パネル書き ---
            g.setColor(new Color(255, 153, 102));
            // Background of the whole panel.
            g.fillRect(0, 0, wc, hc);

            //	--- 白鍵書き ---
            g.setFont(new Font("MS Pゴシック", Font.BOLD, 14));
            for (int ii = 0; ii < nn; ii++) {  //白鍵部
                if (keyC[ii % 12] == 0) {
                    g.setColor(Color.WHITE);
                    // recs[0] - ns turns the played MIDI note back into a key index on this
                    // keyboard; the answer key is only shown once something has been clicked
                    // (keyno >= 0).
                    if (keyno >= 0 && recs[0] - ns == ii) {  //解答を青表示
                        g.setColor(Color.BLUE);
                    }
                    if (keyno == ii) {  //「あなたの選択の音」を赤で表示
                        g.setColor(Color.RED);
                    }
                    g.fillRect(x0[ii] + 1, y0, ww - 2, hw);
                    // Labels each C with its octave: index 0 gives C3, 12 gives C4, 24 gives C5
                    // and 36 gives C6.
                    if (ii % 12 == 0) {
                        g.setColor(Color.BLACK);
                        g.drawString("C" + (ii / 12 + 3), x0[ii] + ww / 4, y0 + hw - 5);
                    }
                }
            }
            //	--- 黒鍵書き ---
            for (int ii = 0; ii < nn; ii++) {  //黒鍵部
                if (keyC[ii % 12] == 1) {
                    g.setColor(Color.BLACK);
                    if (keyno >= 0 && recs[0] - ns == ii) {  //解答を青表示
                        g.setColor(Color.BLUE);
                    }
                    if (keyno == ii) {  //「あなたの選択の音」を赤で表示
                        g.setColor(Color.RED);
                    }
                    g.fillRect(x0[ii], y0, wb, hb);
                }
            }
            //	--- コメント書き ---
            g.setColor(Color.BLUE);
            // Prompt text that depends on the mode.
            if (tMode == 1) {
                g.drawString("自由に演奏できます", wc / 2, 18);
            }
            if (tMode == 2) {
                g.drawString("どの音かクリックして下さい", wc / 2, 18);
            }
        }
    }

    @Override
    public void paint(Graphics g) {  // 全体表示
        super.paint(g);
    }

    //	========================================
    //	Runnable.run（）
    //	========================================
    public void run() {
        // 500 ms is the note length for a single heard note.
        long timsp = 500;  //演奏待ち時間
        // A single note in free play gets a 1 ms wait, and the final noteOff below is skipped, so
        // the note rings until the next click turns it off.
        if (tMode == 1 && kTest < 2) {   //演奏モードの「単音」は待たずに鳴らしたままにする
            timsp = 1;
        }
        // All three positions start at the clicked key; for heard questions keyno is -1 here.
        keynoE = keynoC = keyno0 = keyno;  //（basic調）選択のキーposition
        // For scales in free play with flat spelling, keyno0 moves up one key so that a black
        // tonic is drawn on the next white key's step: keyno 1 (C#3, step 7) becomes 2 (step 8).
        if (tMode == 1 && kTest > 1) {  // 移調可能の場合のキーポジション調整
            if (sfKey == 1) {
                keyno0++;  // 1キー上
            }
            keynoE = keyno0; // 楽譜用
        }
        //  ===== 指定されたMIDIチャンネルに対してNoteOFF メッセージを送信　（前ノートのオフ）=====
        for (int ii = 0; ii < nr; ii++) {  //再生
            if (nr > 1) {
                // Scale notes use the speed slider: spd 5 gives 1100 - 500 = 600 ms per note.
                timsp = 1100 - spd * 100;
            }
            // Each new note first stops the previous one; on the first pass this also ends a note
            // left sounding by an earlier single-note play.
            midichs[0].noteOff(lastnote, 0);  //noteOff
            //  ----- 指定されたMIDIチャンネルに対してNoteOnメッセージを送信　「演奏」-----
            int noteNo = recs[ii];
            // Sends the note at the current velocity; vel can change between notes if the slider
            // moves.
            midichs[0].noteOn(noteNo, vel);
            lastnote = noteNo; 
            repaint();
            try {
                Thread.sleep(timsp);  //待ち時間
            } catch (InterruptedException ce) {
            }
            // Between scale notes keynoE advances one staff step by skipping black keys (C3 index
            // 0 goes to 1, which is black, then to 2), and keynoC moves to the next sounding scale
            // note for the keyboard highlight.
            if (tMode == 1 && kTest > 1 && ii < nr - 1) {  // 移調可能の場合のキーポジション調整
                keynoE++;
                if (keyC[keynoE % 12] == 1) {
                    keynoE++;
                }
                if (kTest == 2) { // 長音階
                    keynoC = keyno + high0M[ii + 1];
                } else {    //短調階
                    keynoC = keyno + high0m[ii + 1];
                }
            }
        }
        // Heard notes and scales are stopped here; only the 1 ms single-note play case keeps
        // sounding.
        if (timsp > 1) {
            midichs[0].noteOff(lastnote, 0);  //音停止
        }
        //	-- 音が鳴ったらコールバック　→　コメント表示、ボタン等を有効化
        if (tMode == 0) {  //「聴覚優位」モード
            tMode = 2;  //答えをあてるプロンプト表示
            btnHear.setEnabled(true);
        } else {       //「視覚優位」モード
            // In play mode everything is re-enabled, apart from Hear, which setEnable keeps off.
            setEnable(true);
        }
        repaint();
    }

    //	========================================
    //	ラベルボードの設定
    //	========================================
    public void setBF1(JLabel lb) {
        // Style for value cells (blue text); setBF2 gives headers the same green border but keeps
        // the text colour.
        lb.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
        lb.setForeground(Color.BLUE);
    }

    public void setBF2(JLabel lb) {
        lb.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
    }

    //	========================================
    //	ボタン等を一時無効にする　　
    //	========================================
    public void setEnable(boolean b) {
        // Enables or disables the mode buttons and the test-type radio buttons together.
        btnHear.setEnabled(b);
        // In free play Hear is forced off whatever b is.
        if (tMode == 1) { //「演奏にトライ」の場合は、btnHearは常にオフ
            btnHear.setEnabled(false);
        }
        btnPlay.setEnabled(b);
        rb1a.setEnabled(b);
        rb1b.setEnabled(b);
        rb2.setEnabled(b);
        rb3.setEnabled(b);
    }

    //	========================================
    //	画面サイズ　鍵盤サイズ
    //	========================================
    public void setKeySize() {
        // White key width is the usable width over 22 keys; for wc = 620 this is (620 - 20) / 22 =
        // 27, and the black width is 27 * 20 / 28 = 19.
        ww = (wc - dxc * 2) / nwk;
        hw = hc - dyc * 2;
        wb = ww * 20 / 28;
        // Black keys take the upper 65 percent of the white key height.
        hb = hw * 65 / 100;
        y0 = dyc;  //白鍵の上端座標
        // Left shift of each black key, in twentieths of its width, from the left edge of the next
        // white key; the five values cycle through C#, D#, F#, G# and A#.
        int[] x1 = {11, 9, 12, 10, 8};
        int ii0 = 0;
        int jj0 = 0;
        for (int ii = 0; ii < nn; ii++) {
            if (keyC[ii % 12] == 0) {  //白鍵の場合
                // Each white key's x is computed from its count over the whole usable width
                // instead of adding ww repeatedly, so rounding does not build up; with wc = 620
                // the second white key starts at 10 + 600 * 1 / 22 = 37.
                x0[ii] = dxc + (wc - dxc * 2) * ii0 / nwk;
                ii0++;  //白鍵数カウンタ
            } else {    //黒鍵の場合
                // ii0 is the number of white keys so far, which is the index of the next white
                // key, so a black key sits shifted left of that key's edge.
                x0[ii] = dxc + (wc - dxc * 2) * ii0 / nwk - wb * x1[jj0 % 5] / 20;
                jj0++;  //黒鍵数カウンタ
            }
        }
    }

    //	========================================
    //	 音名、変化記号、調名 配列 
    //	========================================
    public void setOnkaiIroha() {
        // String.trim removes only characters up to U+0020, so the full-width space entries still
        // start with it and are skipped, while real key names get the major or minor suffix.
        for (int ii = 0; ii < onkaiIroMa.length; ii++) {
            if (onkaiIroMa[ii].trim().startsWith("　") == false) {
                onkaiIroMa[ii] += "長調";
                // A positive count adds an accidental note such as " (#1)" after a space; paintKey
                // cuts the name at that space.
                if (sfMa[ii] > 0) {
                    onkaiIroMa[ii] += " (#" + sfMa[ii] + ")";
                }
            }
            if (onkaiIroMb[ii].trim().startsWith("　") == false) {
                onkaiIroMb[ii] += "長調";
                if (sfMb[ii] > 0) {
                    onkaiIroMb[ii] += " (b" + sfMb[ii] + ")";
                }
            }
            if (onkaiIroma[ii].trim().startsWith("　") == false) {
                onkaiIroma[ii] += "短調";
                if (sfma[ii] > 0) {
                    onkaiIroma[ii] += " (#" + sfma[ii] + ")";
                }
            }
            if (onkaiIromb[ii].trim().startsWith("　") == false) {
                onkaiIromb[ii] += "短調";
                if (sfmb[ii] > 0) {
                    onkaiIromb[ii] += " (b" + sfmb[ii] + ")";
                }
            }
        }
    }

    //	========================================
    //	ユーザーの選んだ「あなたの解答」セット
    //	========================================
    public void setYouAns(int mode0, int mode1) {
        //	--- 「あなたの解答」クリア　---　ユーザーの選んだ音の表示ボードを隠す
        if (mode0 == 0) {
            // Clears all but the last cell, so the score in labYou[6] stays visible.
            for (int ii = 0; ii < labYou.length - 1; ii++) {
                labYou[ii].setText("");
            }
            // Resetting keyno also removes the guess from the keyboard and the staff.
            keyno = -1;
        } else {    //	--- 「あなたの解答」 セット ---
            // For a guess, the clicked key gives the MIDI note; octave is note / 12 - 1, so 60 is
            // C4, and freq scales 261.62 Hz by 2^((note - 60) / 12), so note 69 gives 440.
            int noteno00 = keyno + ns;
            int octave = noteno00 / 12 - 1;
            double nota0 = noteno00 - 60.0;
            long freq = Math.round(261.62 * (Math.pow(2.0, nota0 / 12.0)));
            // Key names are filled only for the scale tests and use the tables for the current
            // mode.
            if (kTest == 2) {
                labYou[0].setText(onkaiIroMa[noteno00 % 12]);
                labYou[1].setText(onkaiIroMb[noteno00 % 12]);
            }
            if (kTest == 3) {
                labYou[0].setText(onkaiIroma[noteno00 % 12]);
                labYou[1].setText(onkaiIromb[noteno00 % 12]);
            }
            labYou[2].setText(onkaiABC[noteno00 % 12] + octave);
            labYou[3].setText(onkaiDoremi[noteno00 % 12]);
            labYou[4].setText("" + noteno00);
            labYou[5].setText("" + freq);
            // Shows correct guesses over total guesses.
            labYou[6].setText(numOK + " / " + numAll);
        }
        //--------------------------------------------------------------
        //	--- 「正　解　は」 クリア　---　正解の表示ボードを隠す
        if (mode1 == 0) {
            for (int ii = 0; ii < labAns.length - 1; ii++) {
                labAns[ii].setText("");
            }
        } else {    //	--- 「正　解　は」 の音表示 ---
            // The correct answer is always the first played note, the tonic for scales.
            int noteno00 = recs[0];
            int octave = noteno00 / 12 - 1;
            double nota0 = noteno00 - 60.0;
            long freq = Math.round(261.62 * (Math.pow(2.0, nota0 / 12.0)));
            if (kTest == 2) {
                labAns[0].setText(onkaiIroMa[noteno00 % 12]);
                labAns[1].setText(onkaiIroMb[noteno00 % 12]);
            }
            if (kTest == 3) {
                labAns[0].setText(onkaiIroma[noteno00 % 12]);
                labAns[1].setText(onkaiIromb[noteno00 % 12]);
            }
            labAns[2].setText(onkaiABC[noteno00 % 12] + octave);
            labAns[3].setText(onkaiDoremi[noteno00 % 12]);
            labAns[4].setText("" + noteno00);
            labAns[5].setText("" + freq);
            // Skipped while there are no guesses, which avoids dividing by zero; 3 correct out of
            // 4 shows "( 75.0% )".
            if (numAll > 0) {
                labAns[6].setText("( " + df1.format(numOK * 100.0 / numAll) + "% )");
            }
        }
    }

    //	========================================
    //　クラス内クラス	JPanelC 中央鍵盤パネル(視覚優位)
    //	========================================
    class JPanelC extends JPanel {

        //	========================================
    //	JPanelC コンストラクター
        //	========================================
        public JPanelC() {
            // Ignores clicks while listening, and in free play while a playback has the controls
            // locked.
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    xpos = e.getX();  //マウスのX座標
                    ypos = e.getY();  //マウスのY座標
                    //----------------------------------------------------
                    if (tMode == 0) {  //音を聞くモード
                        return;
                    } else if (tMode == 1 && !btnPlay.isEnabled()) { //演奏モードだが受付不可
                        return;
                    }
                    int nd = 0;
                    keyno = -1;
                    //	--- 黒鍵チェック ---
                    if (xpos > dxc && xpos < wc - dxc && ypos > dyc && ypos < dyc + hb) { //鍵盤範囲内の場合
                        for (int ii = 0; ii < nn; ii++) {
                            if (keyC[ii % 12] == 1) {  //黒鍵の場合
                                if (xpos >= x0[ii] && xpos <= x0[ii] + wb) { //選択のキーポジションと一致した場合
                                    nd = ns + ii;  //MIDIノートNo.
                                    m = onkaiABC[ii % 12];  //入力した音名
                                    keyno = ii;  //キーポジション No.
                                    break;
                                }
                            }
                        }
                    }
                    //	--- 白鍵チェック ---
                    if (keyno == -1 && xpos > dxc && xpos < wc - dxc && ypos > dyc && ypos < dyc + hw) { //鍵盤範囲内の場合
                        for (int ii = 0; ii < nn; ii++) {
                            if (keyC[ii % 12] == 0) {  //白鍵の場合
                                if (xpos >= x0[ii] && xpos <= x0[ii] + ww) { //選択のキーポジションと一致した場合
                                    nd = ns + ii;  //MIDIノートNo.
                                    m = onkaiABC[ii % 12];  //入力した音名
                                    keyno = ii;  //キーポジション No.
                                    break;
                                }
                            }
                        }
                    }
                    //	--- 前音がオンになっているとき、ここでオフにする　(ノートオンからタッチまでの時間内はそのまま音が出る)
                    if (tMode == 1) {
                        midichs[0].noteOff(lastnote, 0);
                    }
                    // A click outside all keys ends here with keyno left at -1.
                    if (keyno < 0) {  //選択のキーポジションが無い場合
                        return;
                    }
                    //	--- ユーザーの選んだ「あなたの解答」セット ---
                    setYouAns(1, 0);
                    //	--- 演奏モード --- （鍵盤を押したら演奏）
                    if (tMode == 1) {
                        recs[0] = nd;  //演奏するMIDIノートNo.
                        if (kTest < 2) {    //単音
                            nr = 1;
                        } else {  //音階
                            // Sets the key signature for the clicked tonic, so the staff matches
                            // what is played.
                            checkKey();  //調チェック
                            for (int ij = 1; ij < 8; ij++) {
                                if (kTest == 2) {
                                    recs[ij] = recs[0] + high0M[ij]; // high0M[] はdurスケール(major)
                                } else {
                                    recs[ij] = recs[0] + high0m[ij]; // high0m[] はmollスケール(minor)
                                }
                            }
                            nr = 8;
                        }
                        setEnable(false);
                        th = new Thread(pf);
                        th.start();         //スレッド開始
                    } else {  //音当てモード
                        // Ends the question and counts the attempt before comparing.
                        tMode = 0;
                        numAll++;  //試行回数加算
                        // keyno + ns is the clicked note's MIDI number, since the keyboard starts
                        // at ns = 48; it is compared with the note that was played.
                        if (recs[0] == keyno + ns) {  //正答した場合
                            numOK++;  //正答数を加算
                        }
                        setYouAns(1, 1); //1: 答え合わせ
                        // Re-enables the controls that hearSound disabled.
                        setEnable(true);
                    }
                    // Inside this inner class, repaint refers to the keyboard panel itself, so the
                    // staff panel needs its own repaint call.
                    repaint();
                    pE.repaint();
                }
            });
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            wc = this.getWidth();  //canvasの幅
            hc = this.getHeight();	//canvasの高さ
            //	--- 鍵盤のサイズ再設定 ---
            setKeySize();  //画面サイズ　鍵盤サイズ
            //	--- 鍵盤書き ---
            paintC(g);
        }

        public void paintC(Graphics g) {
            //	--- 鍵盤パネル書き ---
            g.setColor(new Color(0xff9966));
            g.fillRect(2, 2, wc - 4, hc - 4);
            //	--- 白鍵書き ---
            g.setFont(new Font("MS Pゴシック", Font.BOLD, 14));
            for (int ii = 0; ii < nn; ii++) {  //白鍵部
                if (keyC[ii % 12] == 0) {
                    g.setColor(Color.WHITE);
                    // Later colour assignments win: the guess colour overrides the answer colour,
                    // and the free-play highlight overrides both.
                    if (keyno >= 0 && recs[0] - ns == ii) {  //解答を青表示
                        g.setColor(colAns);
                    }
                    if (keyno == ii) {  //「あなたの選択の音」を赤で表示
                        g.setColor(colYou);
                    }
                    // keynoC is moved by run while a scale plays.
                    if (tMode == 1 && keynoC == ii) {  //演奏中の音を赤で表示
                        g.setColor(colYou);
                    }
                    g.fillRect(x0[ii] + 1, y0, ww - 2, hw);
                    if (ii % 12 == 0) {
                        g.setColor(Color.BLACK);
                        g.drawString("C" + (ii / 12 + 3), x0[ii] + ww / 4, y0 + hw - 5);
                    }
                }
            }
            //	--- 黒鍵書き ---
            for (int ii = 0; ii < nn; ii++) {  //黒鍵部
                if (keyC[ii % 12] == 1) {
                    g.setColor(Color.BLACK);
                    if (keyno >= 0 && recs[0] - ns == ii) {  //解答を青表示
                        g.setColor(colAns);
                    }
                    if (keyno == ii) {  //「あなたの選択の音」を赤で表示
                        g.setColor(Color.RED);
                    }
                    if (tMode == 1 && keynoC == ii) {  //演奏中の音を赤で表示
                        g.setColor(colYou);
                    }
                    g.fillRect(x0[ii], y0, wb, hb);
                }
            }

            //	--- コメント書き ---
            g.setColor(Color.BLUE);
            if (tMode == 1) {
                g.drawString("自由に演奏できます", wc / 2, 18);
            }
            if (tMode == 2) {
                g.drawString("どの音かクリックして下さい", wc / 2, 18);
            }
        }
    }

    //	========================================
    //　クラス内クラス	JPanelE 楽譜パネル(視覚優位)
    //	========================================
    class JPanelE extends JPanel {
        //	--- Panel関連 ---
        Color colBack = new Color(0xffff99);
        //	--- 楽譜関係 ---
        int nd = 16;
        int x1, x2, xm, xd;  //座標関係
        int py, y1;
        Font font0, font1;  //ノーマルフォント　大きいフォント (変化記号用)

        //	========================================
    //	JPanelE コンストラクター
        //	========================================
        public JPanelE() {
            setLayout(new BorderLayout());
            // A disabled, borderless field in the background colour that fills the bottom edge of
            // the staff panel.
            JTextField tf = new JTextField(12);
            add(tf, "South");
            tf.setEnabled(false);
            tf.setBackground(colBack);
            tf.setBorder(BorderFactory.createEmptyBorder());  //枠線表示の無いボーダー
            // Applet mode resolves the images against the document base and application mode reads
            // them from a path relative to the working directory; if reading fails the stack trace
            // is printed and the images stay null.
            try {   //音部記号の読み込み
                if (appletMode == 1) {
                    imgG = ImageIO.read(new URL(getDB, "img/G_clef.gif"));
                    imgF = ImageIO.read(new URL(getDB, "img/F_clef.gif"));
                } else {
                    imgG = ImageIO.read(new File("../../img/G_clef.gif"));
                    imgF = ImageIO.read(new File("../../img/F_clef.gif"));
                }
            } catch (IOException ie) {
                ie.printStackTrace();  //スタックトレースを出力
            }
            //-----------------------------------------------------------
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    xpos = e.getX();  //マウスのX座標
                    ypos = e.getY();  //マウスのY座標
                    //----------------------------------------------------
                    if (kTest < 2 || keyno < 0) {   //単音 または無操作の場合は何もしない
                        return;
                    }
                    if (xpos < we / 2 && ypos < he / 10 && btnPlay.isEnabled() == true) {    //左上コーナー
                        // Switches only when the other spelling exists; C# major has both, C major
                        // only the sharp one.
                        if (strKey[1 - sfKey].equals("") == false) {
                            sfKey = 1 - sfKey;  //移調実行
                        }
                        // In free play the scale is replayed, so run recomputes keyno0 and keynoE
                        // with the new spelling.
                        if (tMode == 1) {  //演奏モード
                            setEnable(false);
                            th = new Thread(pf);
                            th.start();         //スレッド開始
                        }
                        repaint();
                    }
                }
            });
            repaint();  //画面更新
        }

        @Override
        public void paint(Graphics g) {
            super.paint(g);
            //	--- 画面サイズ取得 ---
            we = this.getWidth();   //パネルサイズ
            he = this.getHeight();
            g.setColor(colBack);
            g.fillRect(0, 0, we, he);
            //	--- 音部記号の描画 ---
            g.drawImage(imgG, 0, he * 15 / 160, we / 3, he / 2, this);  //Ｇ音部記号
            g.drawImage(imgF, we / 30, he * 90 / 160, we / 3, he / 2, this);  //Ｆ音部記号
            //	--- 最上部 条件枠 ---
            g.setColor(Color.GREEN);
            // This green box is the click target for switching the spelling, and paintKey writes
            // the key name inside it.
            g.fillRect(0, 0, we / 2, he / 10);
            //	--- 五線の座標 ---
            x1 = we / 20;
            x2 = we * 19 / 20;  //開始・終了位置X座標
            xm = we * 2 / 3;
            xd = we / 7;  //"おたまじゃくし"開始位置X座標
            py = he / nd;
            y1 = py;
            //	--- 加線と五線の描画 ---
            g.setColor(Color.BLUE);
            // With y1 = py the ledger lines sit at py and 2py above the treble staff and at 8py
            // between the staves; 8py is where C4 (step 16) lands, since (32 - 16) * he / 32 = he
            // / 2.
            g.drawLine(xm, y1, xm + xd, y1);
            g.drawLine(xm, y1 + he / nd, xm + xd, y1 + he / nd);
            g.drawLine(xm, y1 + 7 * he / nd, xm + xd, y1 + 7 * he / nd);
            // Treble lines lie at 3py..7py and bass lines at 10py..14py.
            for (int ii = 0; ii < 5; ii++) {
                g.drawLine(x1, y1 + (2 + ii) * he / nd, x2, y1 + (2 + ii) * he / nd);
                g.drawLine(x1, y1 + (9 + ii) * he / nd, x2, y1 + (9 + ii) * he / nd);
            }
            //	--- フォント作成 ---
            Graphics2D g2 = (Graphics2D) g;
            font0 = g2.getFont();  // ノーマルフォント
            // Accidentals and sharps are drawn 8/5 of a line spacing high.
            int fs = py * 8 / 5;
            font1 = new Font("Helvetica", Font.BOLD, fs);  //大きいフォント(変化記号用)
            g2.setFont(font1);
            //	--- 正解の表示 --- 
            if (tMode == 0 && keyno >= 0) {
                g.setColor(colAns);  //答の色
                if (kTest < 2) {  //単音
                    paintNote(g, recs[0] - ns);
                } else {  //音階
                    paintKey(g);
                    int inc0 = 0;
                    // Flat spelling moves the answer up one key, in the same way as run moves
                    // keyno0.
                    if (sfKey == 1) {
                        inc0 = 1;  //b系列のkeyno調整
                    }
                    // Only the tonic and the octave above it are drawn for the answer.
                    paintNote(g, recs[0] - ns + inc0);
                    paintNote(g, recs[7] - ns + inc0);
                }
            }
            //	--- あなた(プレイヤ)の選択した音　---
            if (keyno >= 0) {
                g.setColor(colYou);  //プレイヤの音
                // For scales outside listen mode the tonic position and the current scale note are
                // drawn; otherwise only the clicked key.
                if (kTest >= 2 && tMode != 0) {  //音階
                    paintKey(g);
                    paintNote(g, keyno0);  //移調可能の場合
                    paintNote(g, keynoE);  //移調可能の場合
                } else {  //単音
                    paintNote(g, keyno);
                }
            }
            //	--- フォントを戻す
            g2.setFont(font0);
        }

        public void paintKey(Graphics g) {  //調表示
            g.setFont(font0);
            // Cuts the name at the first space, so the accidental count suffix from setOnkaiIroha
            // is not drawn.
            int sp = strKey[sfKey].indexOf(" ");
            if (sp > 0) {
                g.drawString(strKey[sfKey].substring(0, sp), 5, he / 10 - 2);
            } else {
                g.drawString(strKey[sfKey], 5, he / 10 - 2);
            }
            // With no accidentals only the key name is drawn.
            if (nKey[sfKey] == 0) {
                return;
            }
            sf = "#";
            if (sfKey == 1) {
                sf = "b";  //移調後の＃(b)記号
            }
            g.setFont(font1);
            // Accidentals are spaced we / 25 apart from x = we / 4; with he = 320 (py = 20) step
            // 26 gives y = 320 - 260 + 12 = 72.
            for (int ii = 0; ii < nKey[sfKey]; ii++) {
                int y0 = 0;
                if (sfKey == 0) {
                    y0 = keysharp[ii];
                } else {
                    y0 = keyflat[ii];
                }
                y0 = he - y0 * he / (nd * 2) + py * 3 / 5;
                g.drawString(sf, we / 4 + we * ii / 25, y0);
            }
        }

        public void paintNote(Graphics g, int ny) {  //音符表示　"おたまじゃくし"
            // Indices outside the 37 keys are ignored, so an out-of-range position draws nothing.
            if (ny < 0 || ny >= y4.length) {  //引数で指定のキーポジションが範囲外の場合
                return;
            }
            // Turns the staff step into y from the top; with he = 320, index 12 (step 16) gives y
            // = 160.
            int ny1 = (nd * 2 - y4[ny]) * he / (nd * 2);
            // The sharp sign is drawn for black-key notes in single-note tests, and for scales
            // only when the player's colour is active outside free play.
            if ((kTest < 2 || (tMode != 1 && g.getColor().equals(colYou))) && keyC[ny % 12] == 1) {  //単音、または演奏モード以外のプレイヤの音で、黒鍵の場合
                g.drawString("#", xm + xd, ny1 + py * 3 / 5);
            }
            Graphics2D g2 = (Graphics2D) g;
            // The note head is drawn under a rotation of about 30 degrees centred on the note
            // position, and the saved transform is restored so that later drawing is not rotated.
            AffineTransform at0 = g2.getTransform();
            AffineTransform at1 = new AffineTransform(0.866, -0.5, 0.5, 0.866, xm + xd / 2.0, ny1);
            g2.transform(at1);
            g2.fillOval(-we / 20, -he / 30, xd / 2, py * 4 / 5);
            g2.setTransform(at0);
        }
    }  //　Canvas中クラスの閉じ
}  // Canvas/Applet クラスの閉じ
