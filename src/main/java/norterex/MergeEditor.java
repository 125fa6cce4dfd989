/*
 * Builds a three-pane window, reads its texts from the repository, and writes edited panes back
 * through a list of Save records. openConflictSolver and openIndexEditor construct the editor and
 * then call load, which reads the texts, shows them, registers the save targets, refreshes titles
 * and opens the window. A selection in one pane is carried to the others through the middle: each
 * side pane has a comparison with the middle. When the middle scrolls, a sync of the other panes
 * is scheduled on the display thread.
 */
package norterex;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A three-pane editor of one file of a repository, left | middle | right. Its actions copy a line, a selection or an
 * inner-line difference of a side pane over the lines of the middle that the diff between the panes maps it to, or of
 * the middle over the right; Save writes the edited panes.
 * <ul>
 * <li>Conflict Solver: ours (index stage 2) | the merge of stages 1-3 with its conflicts | theirs (stage 3). The middle
 * is saved to the work-tree file.</li>
 * <li>Index Editor: HEAD | index | work tree. The middle is saved to the index entry, the right to the work-tree file.</li>
 * </ul>
 */
public final class MergeEditor extends BaseWindow implements TextMerger, ColorProvider {

  /**
   * The texts of the actions; without them each action has its own.
   */
  static final class Labels {
    /**
     * Only the Index Editor supplies Labels. The Conflict Solver leaves labels null.
     */
    final String lineToMiddle;
    final String lineToRight;
    final String selectionToMiddle;
    final String selectionToRight;
    final String innerDiffToMiddle;

    Labels(String lineToMiddle, String lineToRight, String selectionToMiddle, String selectionToRight, String innerDiffToMiddle) {
      this.lineToMiddle = lineToMiddle;
      this.lineToRight = lineToRight;
      this.selectionToMiddle = selectionToMiddle;
      this.selectionToRight = selectionToRight;
      this.innerDiffToMiddle = innerDiffToMiddle;
    }
  }

  /**
   * Pairs a saved pane with the sink that receives its content and the line-separator writer used
   * on output. saves holds one record for each pane that gets saved.
   */
  private record Save(@NotNull SourcePane pane, @NotNull ContentSink sink, @NotNull LineSeparatorWriter separators) {
  }

  private static final Logger LOG = LoggerFactory.getLogger("norterex.merge");
  /**
   * The marker that opens a conflict block. titleOf counts the middle's lines that start with it.
   */
  private static final String CONFLICT_START = "<<<<<<< ";

  @Nullable
  final Labels labels;
  SourcePane leftPane;
  SourcePane middlePane;
  SourcePane rightPane;
  PaneComparison leftContent;
  PaneComparison rightContent;
  ScrollSync scrollSync;
  SelectionSync selectionSync;
  /**
   * Set by show each time new content is put into the panes.
   */
  boolean pendingReset;
  List<PaneAction> actions;
  SideButton leftButton;
  SideButton rightButton;

  private final Repository repository;
  private final FilePathSpec path;
  private final boolean conflict;
  private final String[] titles;
  private final RepoContext file;
  private final TextFileSupport support;
  private final List<Save> saves = new ArrayList<>();
  private final Runnable scrollSyncRunnable = new ScrollSyncRunnable(this);
  /**
   * Background of changed lines. getColors chooses between this, conflicting and selected.
   */
  private final Color changed = new Color(0xdd, 0xe8, 0xfb);
  private final Color conflicting = new Color(0xfb, 0xdd, 0xdd);
  private final Color selected = new Color(0xf4, 0xf0, 0xc8);
  private Composite body;
  private MergeLayout layout;
  private SourcePane focused;
  /**
   * The middle pane's top line as last seen. Each paint compares against it to detect scrolling.
   */
  private int middleTop;

  /**
   * Opens the Conflict Solver for a conflicted file of the repository.
   */
  @NotNull
  public static MergeEditor openConflictSolver(@NotNull WindowHost host, @NotNull Repository repository, @NotNull FilePathSpec path) throws RepoException {
    return new MergeEditor(host, repository, path, true).load();
  }

  /**
   * Opens the Index Editor for a modified file of the repository.
   */
  @NotNull
  public static MergeEditor openIndexEditor(@NotNull WindowHost host, @NotNull Repository repository, @NotNull FilePathSpec path) throws RepoException {
    return new MergeEditor(host, repository, path, false).load();
  }

  private MergeEditor(@NotNull WindowHost host, @NotNull Repository repository, @NotNull FilePathSpec path, boolean conflict) {
    super(host, conflict ? "conflictSolver" : "indexEditor");
    this.repository = repository;
    this.path = path;
    this.conflict = conflict;
    // Labels exist only for the Index Editor. With null, each action keeps its own text.
    labels = conflict ? null : new Labels("Take Line into Index", "Take Line into Working Tree", "Take Selection into Index",
                                          "Take Selection into Working Tree", "Take Inner-line Difference into Index");
    titles = conflict ? new String[]{"Ours", "Merged", "Theirs"} : new String[]{"HEAD", "Index", "Working Tree"};
    file = new RepoPathPair(GitDirectory.of(repository.getPath()), path);
    support = createTextFileSupport(file, true);
    initialize();
  }

  @NotNull
  @Override
  protected Control createContents(@NotNull Composite parent) {
    body = new Composite(parent, SWT.NONE);
    layout = new MergeLayout(new LayoutRefreshListener(this), host -> {
      final Composite composite = new Composite(host, SWT.NONE);
      final GridLayout grid = new GridLayout();
      grid.marginWidth = 0;
      grid.marginHeight = 0;
      composite.setLayout(grid);
      return composite;
    });
    body.setLayout(layout);
    leftPane = new SourcePane(this, "left", body, layout, PaneSettings.READ_ONLY);
    final ControlPane leftSide = new CompositeControlPane(layout, "leftSide", body, PaneLayout.FIXED, PaneStyle.PLAIN, layout, PaneSettings.READ_ONLY);
    middlePane = new SourcePane(this, "middle", body, layout, PaneSettings.EDITABLE);
    final ControlPane rightSide = new CompositeControlPane(layout, "rightSide", body, PaneLayout.FIXED, PaneStyle.PLAIN, layout, PaneSettings.READ_ONLY);
    // The right pane is editable only in the Index Editor, where it is saved to the work-tree
    // file.
    rightPane = new SourcePane(this, "right", body, layout, conflict ? PaneSettings.READ_ONLY : PaneSettings.EDITABLE);
    // Focus starts on the middle, so currentSelection has a pane before any focus event arrives.
    focused = middlePane;
    new PaneGroup(this, leftPane, middlePane, rightPane);
    // Each comparison diffs one side pane against the middle. map uses both of them to translate
    // line ranges through the middle.
    leftContent = new PaneComparison(leftPane, middlePane, LineModel.LEFT, conflict);
    rightContent = new PaneComparison(rightPane, middlePane, LineModel.RIGHT, conflict);
    scrollSync = new ScrollSync(this);
    // The focused pane's selection is mapped onto every pane. The pane it came from selects only
    // its start line, like a caret, while the other panes get the whole mapped range. Each pane is
    // then re-rendered.
    selectionSync = selection -> {
      for (SourcePane pane : panes()) {
        final PaneState mapped = map(selection, pane);
        pane.lineModel.select(mapped.startLine(), pane == selection.pane() ? mapped.startLine() : mapped.endLine());
        pane.getRenderer().render();
      }
    };
    final ApplySelectionToMiddleAction leftSelection = new ApplySelectionToMiddleAction(this, leftPane, middlePane, suffix(leftPane));
    final ApplySelectionToMiddleAction rightSelection = new ApplySelectionToMiddleAction(this, rightPane, middlePane, suffix(rightPane));
    // Each line action maps the single clicked line through the diff to find its target lines. The
    // last two actions copy from the middle to the right.
    actions = List.of(
      new ApplyLineToMiddleAction(this, leftPane, middlePane, suffix(leftPane), line -> mapLine(leftPane, (Integer)line, middlePane)),
      new ApplyLineToMiddleAction(this, rightPane, middlePane, suffix(rightPane), line -> mapLine(rightPane, (Integer)line, middlePane)),
      leftSelection,
      rightSelection,
      new ApplyInnerLineDifferenceToMiddleAction(this, leftPane, middlePane),
      new ApplyInnerLineDifferenceToMiddleAction(this, rightPane, middlePane),
      new ApplyLineToRightAction(this, middlePane, rightPane, suffix(middlePane), line -> mapLine(middlePane, (Integer)line, rightPane)),
      new ApplySelectionToRightAction(this, middlePane, rightPane, suffix(middlePane)));
    // Labels are set before the side buttons read their text from the two selection actions.
    updateLabels();
    leftButton = new SideButton(leftSelection.getText(), false, leftSelection, this, (Composite)leftSide.getControl());
    rightButton = new SideButton(rightSelection.getText(), true, rightSelection, this, (Composite)rightSide.getControl());
    for (SourcePane pane : panes()) {
      createMenu(pane);
    }
    // Paint events also happen without scrolling, so syncPanes runs only when the middle's top
    // line actually changed.
    middlePane.getControl().addListener(SWT.Paint, event -> {
      if (middlePane.getTopLine() != middleTop) {
        middleTop = middlePane.getTopLine();
        syncPanes();
      }
    });
    return body;
  }

  @Override
  protected void configureShell(@NotNull Shell shell) {
    shell.setText(path + " - " + (conflict ? "Conflict Solver" : "Index Editor"));
    shell.setSize(1100, 700);
    final Menu bar = new Menu(shell, SWT.BAR);
    shell.setMenuBar(bar);
    final MenuItem fileItem = new MenuItem(bar, SWT.CASCADE);
    fileItem.setText("&File");
    final Menu fileMenu = new Menu(fileItem);
    fileItem.setMenu(fileMenu);
    final MenuItem save = new MenuItem(fileMenu, SWT.PUSH);
    save.setText("&Save\tCtrl+S");
    // MOD1 is the platform's primary modifier, matching the Ctrl+S hint in the item text.
    save.setAccelerator(SWT.MOD1 + 'S');
    save.addListener(SWT.Selection, event -> save());
    final MenuItem close = new MenuItem(fileMenu, SWT.PUSH);
    close.setText("&Close");
    close.addListener(SWT.Selection, event -> shell.close());
  }

  /**
   * Writes the middle to the work-tree file (Conflict Solver), or the middle to the index and the right to the
   * work-tree file (Index Editor).
   */
  public void save() {
    // Sinks are written in list order, and an IOException stops the rest. In the Index Editor a
    // failed index write therefore leaves the work-tree file unwritten. The error is logged and
    // shown in a dialog.
    try {
      for (Save save : saves) {
        save.sink().write(ContentPath.of(path), save.separators());
      }
    }
    catch (IOException e) {
      LOG.error("Saving " + file + " failed", e);
      Dialogs.showError("mergeEditor.save", "Save", "Could not save " + path + ": " + e.getMessage(), null, false, this);
    }
  }

  @NotNull
  @Override
  public Color[] getColors(int start, int end, @NotNull LineModel lineModel) {
    // One color is returned for each line in the half-open range from start to end. Lines with no
    // marks get null, which leaves the default background.
    final Color[] colors = new Color[end - start];
    for (int line = start; line < end; line++) {
      final int marks = lineModel.getMarks(line);
      // Selection takes priority, a line marked both LEFT and RIGHT counts as a conflict, and any
      // other mark counts as a plain change. For example, marks LEFT|RIGHT without SELECTED give
      // the conflicting color.
      colors[line - start] = (marks & LineModel.SELECTED) != 0 ? selected
                             : (marks & (LineModel.LEFT | LineModel.RIGHT)) == (LineModel.LEFT | LineModel.RIGHT) ? conflicting
                             : marks != 0 ? changed : null;
    }
    return colors;
  }

  @Override
  public Color colorFor(Control control) {
    // Gives the system list-selection color for any control passed in.
    return control.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION);
  }

  /**
   * @return the lines of {@code target} the diff maps the selection to
   */
  @NotNull
  PaneSelection map(@NotNull PaneState selection, @NotNull SourcePane target) {
    final SourcePane source = selection.pane();
    final PaneSelection own = new PaneSelection(source, selection.startLine(), selection.endLine());
    if (source == target) {
      return own;
    }
    // A side pane's range is first mapped to middle lines and then from the middle to the target.
    // The middle needs no first step. For example, left to right is leftContent.toMiddle and then
    // rightContent.fromMiddle.
    final PaneSelection middle = source == leftPane ? leftContent.toMiddle(own) : source == rightPane ? rightContent.toMiddle(own) : own;
    return target == leftPane ? leftContent.fromMiddle(middle) : target == rightPane ? rightContent.fromMiddle(middle) : middle;
  }

  @NotNull
  PaneSelection currentSelection() {
    return focused.getSelection();
  }

  void paneFocused(@NotNull SourcePane pane) {
    focused = pane;
    // A change of focus re-applies that pane's selection to all panes.
    selectionSync.apply(currentSelection());
  }

  void syncPanes() {
    // asyncExec defers the sync until the current paint or event has finished, and runs it on the
    // display thread.
    getShell().getDisplay().asyncExec(scrollSyncRunnable);
  }

  boolean isLeftEmpty() {
    return leftPane.getContent().isEmpty();
  }

  void updateLabels() {
    for (PaneAction action : actions) {
      action.updateLabel();
    }
    for (SourcePane pane : panes()) {
      pane.setTitle(titleOf(pane));
    }
  }

  void updateLayout() {
    // Guards against layout requests that arrive after the window was disposed.
    if (!body.isDisposed()) {
      body.layout(true, true);
    }
  }

  @NotNull
  private MergeEditor load() throws RepoException {
    try {
      // The work-tree file is always read. In the Conflict Solver it is shown only when the merge
      // returns no result.
      final StreamSource workTree = StreamSource.of(RepoContext.getFile(file));
      if (conflict) {
        loadConflict(workTree);
      }
      else {
        final TreeLookup lookup = new TreeLookup(repository.getRepository());
        final StreamSource index = lookup.getContent(path, TreeRef.INDEX);
        // Without an index entry, the work-tree support is reused. Otherwise the index gets
        // support built from line separators detected in its own content, so saving keeps those
        // separators.
        final TextFileSupport indexSupport = index == null ? support : TextFileSupport.createSupport(
          file, TextFileSupport.determineLineSeparators(file, index, true, ConfigScope2.DEFAULT), ConfigScope2.DEFAULT);
        // HEAD goes left, the index goes in the middle and the work tree goes right. A missing
        // version reads as empty text.
        show(read(lookup.getContent(path, TreeRef.REF), support), read(index, indexSupport), read(workTree, support));
        // The middle is saved to the index and the right to the work-tree file, each with its own
        // support's separator writer.
        saves.add(new Save(middlePane, new TextSink(repository, middlePane::getContent, indexSupport, true), indexSupport.supplyLineSeparatorWriter()));
        saves.add(new Save(rightPane, new PostWriteNotifier(new TextSink(repository, rightPane::getContent, support, false), file),
                           support.supplyLineSeparatorWriter()));
      }
    }
    catch (IOException | RepoException e) {
      // The shell is disposed so no half-loaded window stays open. An IOException is wrapped in a
      // RepoException that names the file.
      getShell().dispose();
      throw e instanceof RepoException repoException ? repoException : new RepoException("Failed to read " + file, e);
    }
    // Titles are refreshed after the saves are registered, because titleOf reads sink info from
    // them.
    updateLabels();
    open();
    return this;
  }

  private void loadConflict(@NotNull StreamSource workTree) throws IOException, RepoException {
    final OperationContext operation = new OperationContext(repository);
    // The stage contents are written to temporary files for the three-way merge. The finally block
    // deletes them and the directory even when the load fails.
    final Path directory = Files.createTempDirectory("norterex-merge");
    final List<Path> stages = new ArrayList<>();
    boolean conflicted = false;
    try {
      for (ConflictStage stage : new ConflictStage[]{ConflictStage.BASE, ConflictStage.OURS, ConflictStage.THEIRS}) {
        final ObjectRef entry = TreeLookup.findEntry(path, stage, operation);
        final Object content = entry != null ? repository.getRepository().readContent(entry.getId(), StreamTask.of(InputStream::readAllBytes), true) : null;
        // A missing stage is written as an empty file, so the merge always gets three inputs. The
        // files are named base, ours and theirs.
        stages.add(Files.write(directory.resolve(stage.name().toLowerCase()), content != null ? (byte[])content : new byte[0]));
        // Only an ours or theirs entry counts as a conflict. A base entry alone does not.
        conflicted |= entry != null && stage != ConflictStage.BASE;
      }
      if (!conflicted) {
        throw new RepoException(path + " has no conflict");
      }
      final MergeResult result = merge(file, path.toString(), stages.get(0), stages.get(1), stages.get(2), support, support, support, null,
                                       MergeOptions.CONFLICT);
      // Left shows ours (stage 2) and right shows theirs (stage 3). The middle shows the merge
      // text with CRLF turned into LF, or the work-tree file when merge returns null.
      show(read(StreamSource.of(stages.get(1)), support), result != null ? result.getText().replace("\r\n", "\n") : read(workTree, support),
           read(StreamSource.of(stages.get(2)), support));
    }
    finally {
      for (Path stage : stages) {
        Files.deleteIfExists(stage);
      }
      Files.deleteIfExists(directory);
    }
    // Registered only after a successful load, since any exception above skips this line.
    saves.add(new Save(middlePane, new PostWriteNotifier(new TextSink(repository, middlePane::getContent, support, false), file),
                       support.supplyLineSeparatorWriter()));
  }

  private void show(@NotNull String left, @NotNull String middle, @NotNull String right) {
    leftPane.setContent(left);
    rightPane.setContent(right);
    middlePane.setContent(middle);
    // Marks that fresh content was shown, then tells the layout that the middle changed.
    pendingReset = true;
    layout.paneChanged(middlePane);
  }

  @NotNull
  private static String read(@Nullable StreamSource source, @NotNull TextFileSupport support) throws IOException {
    // A missing source, such as a file absent from HEAD or the index, reads as an empty string.
    if (source == null) {
      return "";
    }
    return (String)source.read(stream -> {
      final StringWriter text = new StringWriter();
      try (Reader reader = support.createReader(stream)) {
        reader.transferTo(text);
      }
      // CRLF becomes LF, so the panes hold LF lines. Output separators come from each Save's
      // writer.
      return text.toString().replace("\r\n", "\n");
    });
  }

  @NotNull
  private PaneSelection mapLine(@NotNull SourcePane source, int line, @NotNull SourcePane target) {
    return map(new PaneSelection(source, line, line + 1), target);
  }

  @NotNull
  private SourcePane[] panes() {
    return new SourcePane[]{leftPane, middlePane, rightPane};
  }

  @NotNull
  private String nameOf(@NotNull SourcePane pane) {
    // Any pane that is neither left nor middle takes the third title.
    return titles[pane == leftPane ? 0 : pane == middlePane ? 1 : 2];
  }

  @NotNull
  private String suffix(@NotNull SourcePane source) {
    return " from " + nameOf(source);
  }

  @NotNull
  private String titleOf(@NotNull SourcePane pane) {
    final String title = nameOf(pane);
    for (Save save : saves) {
      if (save.pane() == pane) {
        final SinkInfo info = save.sink().getInfo();
        // The sink's title is appended after an arrow only when it differs from the pane's title,
        // and the encoding follows in parentheses.
        final String saved = title + (title.equals(info.title()) ? "" : " \u2192 " + info.title()) + " (" + info.encoding() + ")";
        // Only the Conflict Solver's middle adds a count of lines that start with the conflict
        // marker. The count is recomputed each time titles are updated.
        return pane != middlePane || !conflict ? saved : saved + ", conflicts: "
          + LineDiff.splitLines(middlePane.getContent()).stream().filter(line -> line.startsWith(CONFLICT_START)).count();
      }
    }
    return title;
  }

  private void createMenu(@NotNull SourcePane pane) {
    final Menu menu = new Menu(pane.getControl());
    for (PaneAction action : actions) {
      // Each pane's menu lists only the actions whose source is that pane.
      if (action.sourcePane == pane) {
        final MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.addListener(SWT.Selection, event -> action.run());
        // Text and enabled state are refreshed each time the menu opens, not tracked through
        // listeners.
        menu.addListener(SWT.Show, event -> {
          item.setText(Strings.nullToEmpty(action.getText()));
          item.setEnabled(action.isEnabled());
        });
      }
    }
    pane.getControl().setMenu(menu);
  }
}
