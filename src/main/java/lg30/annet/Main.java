/*
 * Builds the Swing window of a patcher that turns a user-supplied Japanese CD image, described by
 * a .cue file, into a new patched image, and runs the patch off the event thread. Choosing a .cue
 * starts a background check through Engine.readCue and Engine.checkTrack01. Only a passing check
 * stores the source in src and enables the create button. startPatch then hands src, the chosen
 * variant and the output folder to Engine.run on a worker thread. Log lines and progress from the
 * worker are posted back to the event thread, and end() re-enables the controls afterwards,
 * whether the run succeeded or failed.
 */
package lg30.annet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Holds the selected source, variant and output folder as fields shared between the event thread
 * and the two worker threads. Widgets are built once in the constructor and only updated
 * afterwards.
 */
public final class Main extends JFrame {

    // Palette
    static final Color BG    = new Color(0x0C0C10); // fond
    static final Color RED   = new Color(0xD62828); // rouge
    static final Color GOLD  = new Color(0xE6A800); // jaune doré (accent)
    static final Color GREEN = new Color(0x1FB34A); // action / créer
    static final Color FG    = new Color(0xF2F2F2);
    static final Color MUTED = new Color(0xA8A8B4);
    static final Color OK    = new Color(0x4CD98A);
    static final Color BAD   = new Color(0xFF6B6B);
    static final Color FIELD = new Color(0x1A1A22);

    static final Font F  = new Font("SansSerif", Font.PLAIN, 13);
    static final Font FB = F.deriveFont(Font.BOLD, 13f);
    static final Font FS = F.deriveFont(12f);

    /**
     * Null until a .cue passes the track 01 check; chooseSrc clears it at the start of each new
     * pick, so startPatch never runs on an unverified or stale image.
     */
    private Engine.Source src;
    /**
     * Only 'A' selects the Japanese texts in setVariant; any other value shows the USA
     * description. The value is copied as it stands into Engine.run.
     */
    private char variant = 'B'; // B = USA par défaut, A = Japon
    /**
     * Set to the parent of the source image's folder after a successful check, so by default the
     * output lands beside the image folder, not inside it.
     */
    private File outParent;
    /** The .cue of the latest pick; a check that ends after a newer pick shows nothing. */
    private File checking;

    private final JLabel lFile = val("—");
    private final JLabel lSize = val("—");
    private final JLabel lStat = val("Aucune image sélectionnée");
    private final JLabel lOut = val("—");
    private final JLabel lSpace = val("Espace nécessaire : environ 500 Mo");
    private final JTextArea expl = text("");
    private final JTextArea logArea = text("");
    /**
     * The range of 0 to 1000 gives tenths of a percent: a progress fraction of 0.4567 becomes
     * value 456, while the label shows (int)(45.67) = "45 %".
     */
    private final JProgressBar bar = new JProgressBar(0, 1000);

    private JButton bSrc, bGo, bOut;
    private JRadioButton rA, rB;
    /**
     * Set by startPatch and cleared only by end(), so a second click cannot start a second worker
     * while one is running.
     */
    private volatile boolean busy = false;

    // ---- widgets ----
    static JLabel val(String s){ JLabel l=new JLabel(s); l.setFont(FS); l.setForeground(MUTED); return l; }
    static JLabel lab(String s, Font f, Color c){ JLabel l=new JLabel(s); l.setFont(f); l.setForeground(c); return l; }
    static JTextArea text(String s){
        JTextArea t=new JTextArea(s); t.setEditable(false); t.setLineWrap(true);
        t.setWrapStyleWord(true); t.setOpaque(false); t.setForeground(MUTED);
        t.setFont(F); t.setBorder(null); t.setFocusable(false); return t;
    }
    /**
     * Vertical BoxLayout panel with a rounded 2 px coloured outline. A title label in the same
     * colour is added, followed by a 10 px gap, only when title is non-null.
     */
    static JPanel panel(Color border, String title){
        JPanel p=new JPanel();
        p.setBackground(BG);
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createCompoundBorder(
            new LineBorder(border, 2, true), new EmptyBorder(10,14,12,14)));
        if(title!=null){
            JLabel t=lab(title, FB, border);
            t.setAlignmentX(Component.LEFT_ALIGNMENT);
            p.add(t); p.add(Box.createVerticalStrut(10));
        }
        return p;
    }
    /**
     * Draws the whole button itself: a rounded fill in the given colour, dark grey when disabled,
     * brighter on rollover, and bold text centred in the button.
     */
    static JButton button(String text, final Color fill){
        JButton b=new JButton(text){
            @Override protected void paintComponent(Graphics g){
                // Works on a copy of the Graphics so the antialias hint, colour and font do not
                // carry over to other painting; the copy is released at the end.
                Graphics2D g2=(Graphics2D)g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
                Color c=isEnabled()?fill:new Color(0x3A3A44);
                if(isEnabled()&&getModel().isRollover()) c=c.brighter();
                g2.setColor(c); g2.fillRoundRect(0,0,getWidth(),getHeight(),8,8);
                g2.setColor(isEnabled()?Color.WHITE:MUTED); g2.setFont(FB);
                FontMetrics fm=g2.getFontMetrics();
                // The baseline is (height + ascent - descent) / 2, which centres the glyphs
                // vertically. With height 44, ascent 13 and descent 3 it gives y = 27.
                g2.drawString(getText(),(getWidth()-fm.stringWidth(getText()))/2,
                    (getHeight()+fm.getAscent()-fm.getDescent())/2);
                g2.dispose();
            }
        };
        // Turns off the look-and-feel background, border and focus ring so only the custom
        // paintComponent output is visible.
        b.setContentAreaFilled(false); b.setBorderPainted(false); b.setFocusPainted(false);
        b.setOpaque(false); b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); return b;
    }
    /**
     * BoxLayout lines children up by their alignmentX, so every child of a vertical panel is set
     * to LEFT_ALIGNMENT to keep the edges flush.
     */
    static void left(JComponent... cs){ for(JComponent c:cs) c.setAlignmentX(Component.LEFT_ALIGNMENT); }

    JRadioButton radio(String s){
        JRadioButton r=new JRadioButton(s); r.setOpaque(false); r.setForeground(FG);
        r.setFont(F); r.setFocusPainted(false); r.setAlignmentX(LEFT_ALIGNMENT); return r;
    }

    // ---- construction ----
    Main(){
        super("Annet Returns – Traduction française – Patcher ZX44 / Pine Harbor Crew");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        getContentPane().setBackground(BG);

        JPanel root=new JPanel(); root.setBackground(BG);
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBorder(new EmptyBorder(14,14,14,14));

        // ── bannière (image intégrée) ──
        final BufferedImage img;
        // A temporary is needed because img must be final to be captured by the two anonymous
        // painters. Any failure to read the resource is swallowed, leaving img null, and both
        // painters then draw no image.
        BufferedImage _im=null;
        try (InputStream ib = Main.class.getResourceAsStream("/banner.jpg")) {
            _im = ImageIO.read(ib);
        } catch (Exception ignored) {}
        img = _im;
        JPanel banner = new JPanel(new BorderLayout(14, 0));
        banner.setBackground(new Color(0x1A1208));
        banner.setBorder(BorderFactory.createCompoundBorder(
            new LineBorder(GOLD, 2, true), new EmptyBorder(3, 3, 3, 14)));
        JComponent bannerImg = new JComponent() {
            @Override protected void paintComponent(Graphics og) {
                Graphics2D g = (Graphics2D) og;
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                // Stretches the image to the component's current size; the 300 x 169 preferred
                // size keeps roughly a 16:9 shape.
                if (img != null) g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
            }
        };
        bannerImg.setPreferredSize(new Dimension(300, 169));
        banner.add(bannerImg, BorderLayout.WEST);

        JPanel titleP = new JPanel();
        titleP.setOpaque(false);
        titleP.setLayout(new BoxLayout(titleP, BoxLayout.Y_AXIS));
        titleP.add(Box.createVerticalGlue());
        JLabel l1 = lab("MEGA-CD  ●  SEGA CD", FB.deriveFont(15f), FG);
        JLabel l2 = lab("TRADUCTION", new Font("SansSerif", Font.BOLD | Font.ITALIC, 40), Color.WHITE);
        JLabel l3 = lab("FRANÇAISE", new Font("SansSerif", Font.BOLD | Font.ITALIC, 40), Color.WHITE);
        JPanel patchRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
        patchRow.setOpaque(false);
        patchRow.add(lab("PATCHER", FB.deriveFont(17f), GOLD));
        patchRow.add(lab("ZX44 / PINE HARBOR CREW", FB.deriveFont(17f), Color.WHITE));
        // Caps the row height; without it the vertical BoxLayout would stretch the row to share
        // the spare banner height.
        patchRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
        patchRow.setAlignmentX(0.5f);
        for (JLabel l : new JLabel[]{l1, l2, l3}) { l.setAlignmentX(0.5f); titleP.add(l); }
        titleP.add(patchRow);
        titleP.add(Box.createVerticalGlue());
        banner.add(titleP, BorderLayout.CENTER);
        // Maximum sizes on the banner, step panel, columns and bottom row stop BoxLayout from
        // growing them when the window is taller than needed.
        banner.setMaximumSize(new Dimension(Integer.MAX_VALUE, 180));
        root.add(banner); root.add(Box.createVerticalStrut(10));

        // ── ligne haute : sélection image ──
        JPanel step1=panel(RED, "1. SÉLECTION DE L'IMAGE OFFICIELLE");
        JPanel top=new JPanel(new BorderLayout(18,0));
        top.setOpaque(false); top.setAlignmentX(LEFT_ALIGNMENT);
        bSrc=button("Choisir le .cue de Annett Futatabi (Japon)", RED);
        bSrc.setPreferredSize(new Dimension(300,44)); bSrc.addActionListener(e->chooseSrc());
        JPanel bwrap=new JPanel(new FlowLayout(FlowLayout.LEFT,0,0)); bwrap.setOpaque(false);
        bwrap.add(bSrc);
        // Three rows of label/value pairs. The value labels are the shared fields that chooseSrc
        // updates.
        JPanel info=new JPanel(new GridLayout(3,2,8,4)); info.setOpaque(false);
        info.add(lab("Fichier sélectionné :", FB.deriveFont(12f), FG)); info.add(lFile);
        info.add(lab("Taille :", FB.deriveFont(12f), FG)); info.add(lSize);
        info.add(lab("Statut :", FB.deriveFont(12f), FG)); info.add(lStat);
        JComponent thumb=new JComponent(){
            @Override protected void paintComponent(Graphics og){
                Graphics2D g=(Graphics2D)og;
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                if(img!=null) g.drawImage(img,0,0,getWidth(),getHeight(),null);
                // Draws the frame inset by one pixel so the right and bottom edges fall inside the
                // component.
                g.setColor(RED); g.drawRect(0,0,getWidth()-1,getHeight()-1);
            }
        };
        thumb.setPreferredSize(new Dimension(150,84));
        JPanel mid=new JPanel(new BorderLayout(18,0)); mid.setOpaque(false);
        mid.add(bwrap, BorderLayout.WEST); mid.add(info, BorderLayout.CENTER);
        top.add(mid, BorderLayout.CENTER); top.add(thumb, BorderLayout.EAST);
        step1.add(top); step1.setMaximumSize(new Dimension(Integer.MAX_VALUE,130));
        root.add(step1); root.add(Box.createVerticalStrut(10));

        // ── 3 colonnes ──
        JPanel cols=new JPanel(new GridLayout(1,3,10,0)); cols.setOpaque(false);

        JPanel done=panel(GOLD, "2. CE QUI A ÉTÉ FAIT");
        done.add(body("Traduction française :", true));
        done.add(body("• 231 sous-titres français dans les cinématiques, calés sur les voix (10 min 54 s au total)", false));
        done.add(Box.createVerticalStrut(8));
        done.add(body("Versions :", true));
        done.add(body("• Japon : voix japonaises d'origine, BIOS JAP\n" +
            "• USA : voix américaines (pistes 12 à 30) embarquées dans le patcher, BIOS USA", false));
        done.add(Box.createVerticalStrut(8));
        done.add(body("Bonus :", true));
        done.add(body("• Menu BONUS : cinématiques, BD « Aneko Land » (5 planches) en français, bande-annonce 2025 du jeu réédité par Limited Run\n" +
            "• Cheat codes : énergie infinie, attaque spéciale infinie\n" +
            "• Écran de démarrage ZX44 / Pine Harbor Crew, juste après l'écran de licence SEGA\n" +
            "• Image de sortie complète : nouveau .cue + toutes les pistes réécrites", false));
        done.add(Box.createVerticalGlue());
        cols.add(done);

        JPanel ver=panel(GOLD, "3. VERSION À CRÉER");
        JLabel vt=lab("Version de jeu", FB.deriveFont(12f), GOLD); vt.setAlignmentX(LEFT_ALIGNMENT);
        ver.add(Box.createVerticalStrut(18)); ver.add(vt); ver.add(Box.createVerticalStrut(6));
        rA=radio("Japon – voix japonaises (BIOS JAP)");
        rB=radio("USA – voix américaines (BIOS USA)");
        // The USA button starts selected to match the initial variant 'B'; the ButtonGroup keeps
        // exactly one of the two selected.
        ButtonGroup bg=new ButtonGroup(); bg.add(rA); bg.add(rB); rB.setSelected(true);
        rA.addActionListener(e->setVariant('A')); rB.addActionListener(e->setVariant('B'));
        ver.add(rA); ver.add(Box.createVerticalStrut(6)); ver.add(rB);
        ver.add(Box.createVerticalStrut(14));
        expl.setAlignmentX(LEFT_ALIGNMENT); ver.add(expl);
        ver.add(Box.createVerticalGlue());
        cols.add(ver);

        JPanel cre=panel(GREEN, "4. CRÉATION");
        cre.add(Box.createVerticalStrut(18));
        // Stays disabled until chooseSrc accepts an image.
        bGo=button("▶  CRÉER MON JEU", GREEN); bGo.setEnabled(false); bGo.setAlignmentX(LEFT_ALIGNMENT);
        bGo.setMaximumSize(new Dimension(Integer.MAX_VALUE,46));
        bGo.setPreferredSize(new Dimension(200,46)); bGo.addActionListener(e->startPatch());
        cre.add(bGo); cre.add(Box.createVerticalStrut(10));
        bar.setStringPainted(true); bar.setString(" "); bar.setForeground(GREEN);
        bar.setBackground(FIELD); bar.setBorder(BorderFactory.createEmptyBorder());
        bar.setAlignmentX(LEFT_ALIGNMENT); bar.setMaximumSize(new Dimension(Integer.MAX_VALUE,18));
        cre.add(bar); cre.add(Box.createVerticalStrut(12));
        JLabel ol=lab("Dossier de sortie :", FS, FG); lOut.setForeground(FG);
        JPanel orow=new JPanel(new FlowLayout(FlowLayout.LEFT,4,0)); orow.setOpaque(false);
        orow.add(ol); orow.add(lOut); orow.setAlignmentX(LEFT_ALIGNMENT);
        orow.setMaximumSize(new Dimension(Integer.MAX_VALUE,20));
        cre.add(orow); cre.add(Box.createVerticalStrut(6));
        bOut=button("Changer le dossier…", new Color(0x2A2A34));
        bOut.setPreferredSize(new Dimension(170,28)); bOut.setMaximumSize(new Dimension(170,28));
        bOut.setAlignmentX(LEFT_ALIGNMENT); bOut.addActionListener(e->chooseOut());
        cre.add(bOut); cre.add(Box.createVerticalStrut(8));
        lSpace.setAlignmentX(LEFT_ALIGNMENT); lSpace.setForeground(FG); cre.add(lSpace);
        cre.add(Box.createVerticalStrut(8));
        // Plain text: the note's wording only describes the process, it does not enforce it.
        JTextArea note=text("Une nouvelle image multi-BIN + CUE est créée dans un nouveau dossier. Ton image officielle n'est jamais modifiée.");
        note.setAlignmentX(LEFT_ALIGNMENT); cre.add(note);
        cre.add(Box.createVerticalGlue());
        cols.add(cre);

        cols.setMaximumSize(new Dimension(Integer.MAX_VALUE,430));
        cols.setPreferredSize(new Dimension(900,430));
        root.add(cols); root.add(Box.createVerticalStrut(10));

        // ── ligne basse : journal + crédits ──
        JPanel bot=new JPanel(new GridLayout(1,2,10,0)); bot.setOpaque(false);
        JPanel logp=panel(RED, "JOURNAL");
        logArea.setForeground(FG); logArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        logArea.setLineWrap(false); logArea.setText("En attente.\n");
        JScrollPane sp=new JScrollPane(logArea); sp.setBorder(null); sp.setOpaque(false);
        sp.getViewport().setOpaque(false); sp.setAlignmentX(LEFT_ALIGNMENT);
        logp.add(sp); bot.add(logp);

        JPanel cred=panel(RED, "CRÉDITS");
        cred.add(body("Traduction française, sous-titrage, bonus, portage et patcher :", false));
        cred.add(body("ZX44 / Pine Harbor Crew", true));
        cred.add(Box.createVerticalStrut(6));
        cred.add(body("Décodage Ogg Vorbis : JOrbis (JCraft), licence LGPL.\n" +
            "Le patcher ne contient aucun jeu commercial : il faut ton propre dump japonais de Annett Futatabi.", false));
        cred.add(Box.createVerticalGlue());
        bot.add(cred);
        bot.setPreferredSize(new Dimension(900,140));
        bot.setMaximumSize(new Dimension(Integer.MAX_VALUE,140));
        root.add(bot);

        // Forces left alignment on every direct child of root so the vertical BoxLayout does not
        // offset panels with mixed alignments.
        for (Component c : root.getComponents()) if (c instanceof JComponent) ((JComponent) c).setAlignmentX(LEFT_ALIGNMENT);

        setContentPane(root);
        setSize(1000,940); setMinimumSize(new Dimension(960,900));
        // Called once here to fill the explanation text, since the radio listeners fire only on a
        // user click.
        setLocationRelativeTo(null); setVariant('B');
    }

    /**
     * Bold entries become gold section headings; others use the normal foreground colour.
     */
    JTextArea body(String s, boolean bold){
        JTextArea t=text(s); t.setAlignmentX(LEFT_ALIGNMENT);
        if(bold){ t.setFont(FB); t.setForeground(GOLD.brighter()); } else t.setForeground(FG); return t;
    }

    // ---- logique ----
    void setVariant(char v){
        variant=v;
        expl.setText(v=='A'
            ? "Voix japonaises d'origine, sous-titres français et menu BONUS. Le jeu démarre sur un Mega-CD japonais (BIOS JAP). Les sous-titres gardent les mêmes timings que ceux de la version américaine."
            : "Voix américaines (pistes 12 à 30 embarquées dans le patcher), sous-titres français et menu BONUS. Le jeu démarre sur un Sega CD américain (BIOS USA).");
    }
    /**
     * Shows a native load dialog filtered to names ending in ".cue" in any case. A null file name
     * means the user cancelled, and nothing changes.
     */
    void chooseSrc(){
        FileDialog fd=new FileDialog(this, "Choisis le fichier .cue de Annett Futatabi (Japan)", FileDialog.LOAD);
        fd.setFilenameFilter((d,n)->n.toLowerCase().endsWith(".cue")); fd.setVisible(true);
        if(fd.getFile()==null) return;
        final File cue=new File(fd.getDirectory(), fd.getFile());
        // Resets the source and disables creation before the check starts, so a previously
        // accepted image cannot be patched while a new one is being checked.
        src=null; checking=cue; bGo.setEnabled(false); lFile.setText(cue.getName());
        lStat.setForeground(MUTED); lStat.setText("Vérification…"); lSize.setText("…");
        // The cue parsing, size sum and track check run off the event thread. The results are
        // copied into final locals so the invokeLater lambda can read them.
        new Thread(()->{
            Engine.Source s; long total=0; String err=null; boolean ok=false;
            try{
                s=Engine.readCue(cue);
                for(File f:s.tracks.values()) total+=f.length();
                ok=Engine.checkTrack01(s.tracks.get(1), null);
            }catch(Exception ex){ err=ex.getMessage()!=null?ex.getMessage():ex.toString(); s=null; }
            final String fErr=err; final long fTot=total; final Engine.Source fSrc=s; final boolean fOk=ok;
            SwingUtilities.invokeLater(()->{
                if(checking!=cue) return;
                if(fErr!=null){ lStat.setForeground(BAD); lStat.setText(fErr); lSize.setText("—"); return; }
                // Bytes are divided by 1048576 to get mebibytes, shown as "Mo": 524288000 bytes
                // prints as "500 Mo".
                lSize.setText(String.format("%.0f Mo (%d pistes)", fTot/1048576.0, fSrc.tracks.size()));
                if(!fOk){ lStat.setForeground(BAD); lStat.setText("La piste 01 n'est pas le dump japonais attendu"); return; }
                lStat.setForeground(OK); lStat.setText("Image japonaise reconnue ✓");
                src=fSrc; outParent=fSrc.dir.getParentFile();
                // File.getName() is empty for a filesystem root, so the full path is shown in
                // that case.
                lOut.setText(outParent.getName().isEmpty()?outParent.getPath():outParent.getName());
                bGo.setEnabled(true);
            });
        }).start();
    }
    /**
     * The chooser opens in the current output folder and allows directories only; cancelling keeps
     * the previous choice.
     */
    void chooseOut(){
        JFileChooser fc=new JFileChooser(outParent); fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setDialogTitle("Dossier de destination");
        if(fc.showOpenDialog(this)!=JFileChooser.APPROVE_OPTION) return;
        outParent=fc.getSelectedFile();
        lOut.setText(outParent.getName().isEmpty()?outParent.getPath():outParent.getName());
    }
    void startPatch(){
        if(src==null || busy) return;
        // Requires at least 600,000,000 usable bytes in the output folder's volume, and also
        // refuses when no folder is set yet.
        if(outParent==null || outParent.getUsableSpace()<600000000L){
            JOptionPane.showMessageDialog(this,"Espace disque insuffisant : libère de la place ou change le dossier de sortie.","Annet Returns FR",JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Locks every input control and clears the log and bar before the worker starts; end()
        // reverses this.
        busy=true; bGo.setEnabled(false); bSrc.setEnabled(false); bOut.setEnabled(false);
        rA.setEnabled(false); rB.setEnabled(false); logArea.setText(""); bar.setValue(0); bar.setString("0 %");
        // Captured once, so the run uses the variant that was selected at the moment of the click.
        final char v=variant;
        new Thread(()->{
            try{
                File result=Engine.run(src,v,outParent,new Engine.Log(){
                    // Called from the worker thread, so each append is posted to the event thread.
                    // Moving the caret to the document end keeps the newest line scrolled into
                    // view.
                    public void line(final String s){ SwingUtilities.invokeLater(()->{ logArea.append(s+"\n"); logArea.setCaretPosition(logArea.getDocument().getLength()); }); }
                    // Expects a fraction from 0 to 1, scaled to the bar's 0..1000 range; f = 0.25
                    // gives value 250 and "25 %".
                    public void progress(double f){ SwingUtilities.invokeLater(()->{ bar.setValue((int)(f*1000)); bar.setString((int)(f*100)+" %"); }); }
                });
                SwingUtilities.invokeLater(()->{ bar.setValue(1000); bar.setString("Terminé"); end();
                    JOptionPane.showMessageDialog(this,"Patch terminé !\nCharge le fichier .cue du dossier :\n"+result.getAbsolutePath(),"Annet Returns FR",JOptionPane.INFORMATION_MESSAGE);});
            }catch(final Throwable t){
                SwingUtilities.invokeLater(()->{ logArea.append("ERREUR : "+t+"\n"); bar.setString("Échec"); end(); });
            }
        }).start();
    }
    /**
     * Restores idle state after a run; a source is still set at that point, so creation is enabled
     * again.
     */
    void end(){ busy=false; bGo.setEnabled(true); bSrc.setEnabled(true); bOut.setEnabled(true); rA.setEnabled(true); rB.setEnabled(true); }

    // ═════════════════════════════════════════════════ ENTRÉE
    public static void main(String[] a){
        // Sets the application name shown by macOS before any AWT window is created.
        System.setProperty("apple.awt.application.name","Annet Returns FR");
        SwingUtilities.invokeLater(new Runnable(){ public void run(){
            // UIManager defaults are set before the frame is built so later dialogs use the dark
            // field colour and light text.
            UIManager.put("OptionPane.background", FIELD); UIManager.put("Panel.background", FIELD);
            UIManager.put("OptionPane.messageForeground", FG);
            new Main().setVisible(true); } });
    }
}
