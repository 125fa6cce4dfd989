/*
 * Runs JGit blame for one file on a background thread, then on the UI thread fills a table of each
 * line's commit, author and date beside a read-only styled text of the file. createControl must
 * run before loadFile, because show and select use the widgets it makes. Table selection, caret
 * moves and scrolling all meet in select, which keeps both widgets on the same line and puts a
 * BlameSelection into the model. Colours are made once per token style and kept until close
 * disposes them. Subclasses add menu and tool bar entries through the two filler factories.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.Token;
import org.eclipse.jgit.api.BlameCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.blame.BlameResult;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Blames a file of a repository, at a commit or in the work tree, and shows it: the list of its lines with the commit
 * that last changed each (id, author, date) beside the file's text, coloured by its language. Moving in either moves
 * the model's position, which fires "blame-position-changed".
 */
public class InvestigateController {

  /**
   * What git shows for a line that is not committed yet.
   */
  static final String NOT_COMMITTED_ID = "00000000";
  /**
   * Shown in the author column, with NOT_COMMITTED_ID and an empty date, for each line that blame
   * gives no source commit.
   */
  static final String NOT_COMMITTED_AUTHOR = "Not Committed Yet";

  private static final Logger LOG = LoggerFactory.getLogger("norterex.investigate");
  /**
   * The zone is required because an Instant has no calendar fields of its own. With it, dates show
   * to the minute in the machine's zone.
   */
  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

  /**
   * The two text components, which show the text settings' font.
   */
  public final class TextComponents {
    /**
     * Both widgets take the same font so that table rows and text lines keep the same height.
     */
    public void apply(@NotNull Font font) {
      lineTable.setFont(font);
      text.setFont(font);
    }
  }

  private final InvestigateHost host;
  @Nullable
  private final Charset defaultEncoding;
  private final ProcessContext owner;
  private final InvestigateModel model = new InvestigateModel();
  private final TextComponents textComponents = new TextComponents();
  /**
   * One colour per token style, made lazily by getColor. close disposes all of them.
   */
  private final Map<TokenStyle, Color> colors = new EnumMap<>(TokenStyle.class);
  private ToolBar toolBar;
  private Table lineTable;
  private StyledText text;
  /**
   * The blame on screen. It is null before the first show and after close, and select does nothing
   * while it is null.
   */
  @Nullable
  private Blame blame;

  /**
   * @param defaultEncoding the encoding of the file's text, or null to detect it
   */
  public InvestigateController(@NotNull InvestigateHost host, @Nullable Charset defaultEncoding, @NotNull ProcessContext owner) {
    this.host = host;
    this.defaultEncoding = defaultEncoding;
    this.owner = owner;
  }

  @NotNull
  public InvestigateModel getModel() {
    return model;
  }

  @NotNull
  public ProcessContext getOwner() {
    return owner;
  }

  /**
   * @param toolBar the tool bar to fill with the actions of the blamed file, or null for one of the control's own
   */
  @NotNull
  public Composite createControl(@NotNull Composite parent, @Nullable ToolBar toolBar, @NotNull InvestigateActions actions, @NotNull UiContext context) {
    final Composite composite = new Composite(parent, SWT.NONE);
    final GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    composite.setLayout(layout);
    this.toolBar = toolBar != null ? toolBar : new ToolBar(composite, SWT.FLAT | SWT.HORIZONTAL);

    final SashForm sash = new SashForm(composite, SWT.HORIZONTAL);
    sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    lineTable = new Table(sash, SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.BORDER);
    lineTable.setHeaderVisible(true);
    for (String title : new String[]{"Commit", "Author", "Date"}) {
      new TableColumn(lineTable, SWT.LEFT).setText(title);
    }
    text = new StyledText(sash, SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    // Gives the line table two fifths of the width and the text three fifths.
    sash.setWeights(2, 3);

    // Both widgets show one row per file line, so a row index and a text line index are the same
    // number. That lets every movement go through select.
    lineTable.addListener(SWT.Selection, event -> select(lineTable.getSelectionIndex()));
    text.addCaretListener(event -> select(text.getLineAtOffset(event.caretOffset)));
    // Scrolling either widget sets the other's top row, so the commit beside a text line stays
    // level with it.
    text.getVerticalBar().addListener(SWT.Selection, event -> lineTable.setTopIndex(text.getTopIndex()));
    lineTable.getVerticalBar().addListener(SWT.Selection, event -> text.setTopIndex(lineTable.getTopIndex()));

    final ListMenuFiller menuFiller = createMenuFiller();
    final Menu menu = new Menu(lineTable);
    lineTable.setMenu(menu);
    // The menu is emptied and rebuilt on each show, so its entries fit the rows selected at that
    // moment. Without the dispose loop, entries would pile up.
    menu.addListener(SWT.Show, event -> {
      for (MenuItem item : menu.getItems()) {
        item.dispose();
      }
      final List<BlameLine> selection = new ArrayList<>();
      for (TableItem item : lineTable.getSelection()) {
        // show stores each row's BlameLine as its item data, which is what this cast reads back.
        selection.add((BlameLine) item.getData());
      }
      menuFiller.fillMenu(new MenuBuilder(menu), selection);
    });

    // Applies the current text font once. Later changes reach the widgets through
    // getTextComponents.
    textComponents.apply(host.getTextComponentSettings().get());
    return composite;
  }

  /**
   * Blames the file, in the calling background thread, and shows it.
   *
   * @param commit   the commit to blame the file at, or null for the work tree
   * @param revision the line (from 1) to select, or null for the first
   */
  public void loadFile(@NotNull Path directory, @NotNull FilePathSpec file, @Nullable ObjectKey commit, @Nullable Integer revision) {
    // Blame reads the repository and may be slow, so it must run off the UI thread. Only the
    // finished Blame is handed to the UI thread through owner.
    ThreadChecker.checkBackgroundThread();
    try {
      final Blame loaded = blame(directory, file, commit);
      ThreadChecker.runInUi(() -> show(loaded, revision), owner);
    }
    catch (LookupException | IOException | GitAPIException e) {
      // On failure the error is logged and shown in a dialog on the UI thread. The widgets keep
      // whatever they showed before.
      LOG.warn("Failed to blame " + file + " in " + directory + ": " + e.getMessage());
      ThreadChecker.runInUi(() -> Dialogs.showError("investigateFailed", "Investigate", "Failed to investigate '" + file + "'.", e.getMessage(), false, owner), owner);
    }
  }

  public void activate() {
    // The focus request may come after the window's widgets are gone, so it is skipped then.
    if (!text.isDisposed()) {
      text.setFocus();
    }
  }

  public void close() {
    // Clearing blame makes later select calls return early. Clearing the map after disposing the
    // colours means any later getColor makes new ones instead of handing out disposed ones.
    blame = null;
    colors.values().forEach(Color::dispose);
    colors.clear();
  }

  @NotNull
  public String getTitle(boolean active) {
    return buildTitle(active, model.getSelection());
  }

  @NotNull
  public Control getFirstControl() {
    return lineTable;
  }

  @NotNull
  public Control getSecondControl() {
    return text;
  }

  @NotNull
  public TextComponents getTextComponents() {
    return textComponents;
  }

  /**
   * @return what fills the context menu of the selected lines, after the subclass's actions
   */
  protected ListMenuFiller createMenuFiller() {
    // The base menu filler adds nothing. Subclasses override it to add entries.
    return (table, selection) -> {
    };
  }

  /**
   * @return what fills the tool bar for the blamed file, after the subclass's actions
   */
  protected LogMenuFiller createToolbarFiller() {
    return (table, part) -> {
    };
  }

  protected String buildTitle(boolean active, @Nullable BlameSelection model) {
    // The title is the blamed file's name, or empty before any line has been selected.
    return model != null ? model.getBlame().getFile().getName() : "";
  }

  @NotNull
  private Blame blame(@NotNull Path directory, @NotNull FilePathSpec file, @Nullable ObjectKey commit) throws LookupException, IOException, GitAPIException {
    // Finds the repository around the directory, then resolves the file against its work tree to
    // get the path on disk.
    final RepositoryLocation root = RepositoryLocation.locate(directory, ConfigScope2.DEFAULT);
    final Path path = FilePathSpec.resolve(root.getPath(), file);
    // The repository and Git are closed when the method leaves, whether it returns or throws.
    try (org.eclipse.jgit.lib.Repository repository = new FileRepositoryBuilder().setGitDir(root.getGitDir().toFile()).setWorkTree(root.getPath().toFile()).build();
         Git git = new Git(repository)) {
      final BlameCommand command = git.blame().setFilePath(file.getPath()).setFollowFileRenames(true);
      // With no commit and the file present on disk, no start commit is set, so the blame covers
      // the work tree and uncommitted lines get no source commit. Given a commit, or with the file
      // missing from disk, blame starts at that commit or at HEAD.
      if (commit != null || !Files.isRegularFile(path)) {
        command.setStartCommit(repository.resolve(commit != null ? commit.getName() : "HEAD"));
      }
      final BlameResult result = command.call();
      // A null result means the file is not in the starting commit, reported here as an
      // IOException.
      if (result == null) {
        throw new IOException("'" + file + "' is not in " + (commit != null ? commit.getName() : "HEAD"));
      }
      final RawText contents = result.getResultContents();
      // "\r?\n" splits both LF and CRLF endings. The limit -1 keeps trailing empty strings, so
      // "a\r\nb\n" gives ["a", "b", ""] and text index i stays blame line i.
      final String[] texts = readText(path, commit, contents).split("\r?\n", -1);
      // Lines from the same commit share one BlameModel, so a commit's id, author, date and path
      // are built once.
      final Map<RevCommit, BlameModel> models = new HashMap<>();
      final List<BlameLine> lines = new ArrayList<>();
      for (int i = 0; i < contents.size(); i++) {
        final RevCommit source = result.getSourceCommit(i);
        final PersonIdent author = result.getSourceAuthor(i);
        // With renames followed, a line's source path can differ from the path asked for. Lines
        // with no commit keep the asked path.
        final FilePathSpec sourcePath = source != null ? FilePathSpec.parse(result.getSourcePath(i)) : file;
        // A null model marks an uncommitted line. show renders it with the not-committed id and
        // author.
        final BlameModel model = source == null ? null : models.computeIfAbsent(source, key -> new BlameModel(
          new ObjectKey(key.copy()), author.getName(), author.getWhenAsInstant(), sourcePath));
        // If the decoded text has fewer lines than blame counted, the extra rows get empty text,
        // so the row count still follows blame.
        lines.add(new BlameLine(i < texts.length ? texts[i] : "", model));
      }
      return new Blame(root, file, commit, lines);
    }
  }

  @NotNull
  private String readText(@NotNull Path path, @Nullable ObjectKey commit, @NotNull RawText contents) throws IOException {
    // A fixed encoding decodes the blamed bytes directly and skips detection.
    if (defaultEncoding != null) {
      return new String(contents.getRawContent(), defaultEncoding);
    }
    final TextFileSupport encoding = host.detectEncoding(path, owner);
    // For the work tree, the file on disk is read through a host handle, and the finally block
    // always returns the handle to the host.
    if (commit == null && Files.isRegularFile(path)) {
      final FileHandle file = host.openFile(path, encoding);
      try {
        return file.read();
      }
      finally {
        host.closeFile(file);
      }
    }
    // At a commit, or with no file on disk, the blamed bytes are decoded with the detected
    // encoding.
    try (Reader reader = encoding.createReader(new ByteArrayInputStream(contents.getRawContent()))) {
      final StringWriter text = new StringWriter();
      reader.transferTo(text);
      return text.toString();
    }
  }

  private void show(@NotNull Blame loaded, @Nullable Integer revision) {
    // The window may have been closed before this ran on the UI thread. In that case nothing is
    // shown.
    if (text.isDisposed()) {
      return;
    }
    blame = loaded;
    lineTable.removeAll();
    final List<String> content = new ArrayList<>();
    for (BlameLine line : loaded.getLines()) {
      final BlameModel commit = line.getBlameModel();
      final TableItem item = new TableItem(lineTable, SWT.NONE);
      item.setData(line);
      // Commit ids are cut to the length of NOT_COMMITTED_ID, eight characters, so every id in the
      // column has the same width.
      item.setText(commit != null
                   ? new String[]{commit.getId().getName().substring(0, NOT_COMMITTED_ID.length()), commit.getAuthor(), DATE_FORMAT.format(commit.getDate())}
                   : new String[]{NOT_COMMITTED_ID, NOT_COMMITTED_AUTHOR, ""});
      content.add(line.getText());
    }
    for (TableColumn column : lineTable.getColumns()) {
      column.pack();
    }
    // Lines are joined with "\n" whatever the file used, so line i of the text lines up with row i
    // of the table.
    text.setText(String.join("\n", content));
    colour(loaded.getFile(), text.getText());

    // The old tool items are disposed before the filler adds those for the new file, so loading
    // again does not double them.
    for (ToolItem item : toolBar.getItems()) {
      item.dispose();
    }
    createToolbarFiller().fillMenu(new MenuBuilder(toolBar), loaded.getLogTarget());
    // New tool items can change the bar's size, so the layout is redone.
    toolBar.getParent().layout(true, true);

    // The revision counts from 1 and is clamped to the loaded lines. For 10 lines, null gives 0,
    // 50 gives 9 and 1 gives 0.
    final int line = revision != null ? revision - 1 : 0;
    select(Math.max(0, Math.min(line, loaded.getLines().size() - 1)));
  }

  /**
   * Each widget is moved only when it is not already on the line. So a listener that fires back
   * into select finds nothing left to change, and the calls do not loop.
   */
  private void select(int line) {
    final Blame shown = blame;
    if (shown == null || line < 0) {
      return;
    }
    if (line < lineTable.getItemCount() && lineTable.getSelectionIndex() != line) {
      lineTable.setSelection(line);
    }
    if (line < text.getLineCount() && text.getLineAtOffset(text.getCaretOffset()) != line) {
      text.setCaretOffset(text.getOffsetAtLine(line));
      text.setTopIndex(Math.max(0, line - 3));
      lineTable.setTopIndex(text.getTopIndex());
    }
    final BlameSelection current = model.getSelection();
    // The model is set only when the blame or the line really changes. Blames are compared by
    // identity, so reloading the same file still fires an event.
    if (current == null || current.getBlame() != shown || current.getLine() != line) {
      model.setSelection(new BlameSelection(shown, line));
    }
  }

  private void colour(@NotNull FilePathSpec file, @NotNull String content) {
    final List<StyleRange> ranges = new ArrayList<>();
    // The language is chosen by file name, and each token it reports is collected as a coloured
    // range.
    host.getSyntaxRegistry().getLanguage(file.getName()).matches(new StyleSink() {
      @NotNull
      @Override
      public String getText() {
        return content;
      }

      @Override
      public void add(@NotNull Token token, @NotNull TokenStyle style) {
        // ANTLR stop indexes are inclusive, so start 4 and stop 6 give a range of length 3.
        ranges.add(new StyleRange(token.getStartIndex(), token.getStopIndex() - token.getStartIndex() + 1, getColor(style), null));
      }
    });
    // setStyleRanges needs ranges in order and not overlapping. The ranges are sorted by start
    // first.
    ranges.sort(Comparator.comparingInt(range -> range.start));
    final List<StyleRange> disjoint = new ArrayList<>();
    int end = 0;
    for (StyleRange range : ranges) {
      // The first of any overlapping ranges wins, and ranges past the text are dropped. Ranges
      // (0,5), (3,4) and (5,2) keep only (0,5) and (5,2).
      if (range.start >= end && range.start + range.length <= content.length()) {
        disjoint.add(range);
        end = range.start + range.length;
      }
    }
    text.setStyleRanges(disjoint.toArray(new StyleRange[0]));
  }

  @NotNull
  private Color getColor(@NotNull TokenStyle style) {
    // Several styles share one RGB value, but each style still gets its own Color object, kept
    // until close.
    return colors.computeIfAbsent(style, key -> createColor(switch (key) {
      case COMMENT -> 0x808080;
      case KEYWORD, PREPROCESSOR, TAG -> 0x0033b3;
      case STRING, ATTRIBUTE_VALUE, CODE -> 0x067d17;
      case LITERAL, ESCAPE, INTERPOLATION -> 0x1750eb;
      case TYPE, ANNOTATION, ATTRIBUTE_NAME -> 0x9e880d;
      case TITLE, LINK, SPECIAL -> 0x871094;
      case INVALID -> 0xd00000;
      case PARAMETER, VARIABLE -> 0x7a4f00;
      case IDENTIFIER, PUNCTUATION, PLAIN_TEXT, STYLED_TEXT, LIST -> 0x202020;
    }));
  }

  @NotNull
  private static Color createColor(int rgb) {
    // Splits a 24-bit value into red, green and blue bytes. For example 0x123456 gives 0x12, 0x34
    // and 0x56. Red is not masked, so values must fit in 24 bits, as every case above does.
    return new Color(rgb >> 16, rgb >> 8 & 0xff, rgb & 0xff);
  }
}
