/*
 * A wizard page that lets the user choose a repository to clone, either by URL or by a local path,
 * then checks the input and moves on to a follow-up page. createControl builds the fields,
 * registers them for validation through checkEditor and lays them out. It must run before
 * checkEditor, proceed or getFocusControl, because those read the fields it creates. The URL list
 * is filled from recent URLs in the CloneSettings, and the preselected text comes from the given
 * URL or the clipboard. proceed either parses the URL text into a RemoteUrl, or stores the
 * selected path and checks it with Git, then switches pages through the WizardPageSwitcher.
 */
package norterex;

import com.syntevo.q.core.prop.IntegerProp;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Executor;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CloneRepositoryPage extends WizardPage
  implements EditorChecker {

  /**
   * Used only to record the exception message when a local-looking URL cannot be turned into a
   * Path.
   */
  private final static Logger log = LoggerFactory.getLogger("norterex.command.clone");

  /**
   * Limits how many recent URLs initializeUrlField places in recently-used order in the provider
   * list.
   */
  private static final IntegerProp maxRecentUrlsProp = new MaxRecentUrlsProp();

  private final String title;
  private final CloneLocation location;
  /**
   * When null, initializeUrlField falls back to a URL taken from the clipboard.
   */
  private final String initialUrl;
  /**
   * When null, createControl falls back to the path remembered in the settings.
   */
  private final Path initialPath;
  private final CloneSettings repositoryModel;
  private final HostingProviderStore cloneService;
  @NotNull
  private final CloneContext cloneContext;
  private final GitSettings gitSettings;
  private final Executor executor;
  private final ProcessContext errorHandler;
  private final RecentList recentList;
  private final FileChooserFactory fileChooserFactory;
  private final CredentialsProvider credentialsProvider;
  private final WizardPageSwitcher pageSwitcher;

  private TextField primaryField;
  private ProviderField providerField;
  private TextField secondaryField;
  private PathEditor pathField;

  public CloneRepositoryPage( @NotNull String title, @NotNull CloneLocation location, @Nullable String url, @Nullable Path path, @NotNull WizardModel model,
                              @NotNull CloneSettings repositoryModel, @NotNull HostingProviderStore cloneService, @NotNull CloneContext cloneContext, @NotNull GitSettings gitSettings, @NotNull RecentList recentList,
                              @NotNull FileChooserFactory fileChooserFactory, @NotNull CredentialsProvider credentialsProvider, @NotNull Executor executor,
                              @NotNull ProcessContext errorHandler ) {
    super("Repository", model);
    this.title = title;
    this.location = location;
    this.initialUrl = url;
    this.initialPath = path;
    this.repositoryModel = repositoryModel;
    this.cloneService = cloneService;
    this.cloneContext = cloneContext;
    this.gitSettings = gitSettings;
    this.recentList = recentList;
    this.fileChooserFactory = fileChooserFactory;
    this.credentialsProvider = credentialsProvider;
    this.executor = executor;
    this.errorHandler = errorHandler;
    this.pageSwitcher = new WizardPageSwitcher(false, this, getModel(), executor);
  }

  @Override
  public void checkEditor( @NotNull EditorControl editorControl ) throws ValidationException {
    // Controls are compared by identity, so this matches only the exact objects registered in
    // registerEditors; the two text fields pass through with no check here.
    if (editorControl == providerField.getInput()) {
      if (providerField.getSelection() == null) {
        throw new ValidationException(CloneTexts.getProviderError());
      }
    }
    else if (editorControl == pathField.getControl()) {
      Path directory = pathField.getPath();
      if (directory == null) {
        throw new ValidationException(CloneTexts.getLocalPathError());
      }

      // A path is accepted only when the configured Git executable recognizes it as a repository;
      // proceed repeats this check before switching pages.
      if (!Repository3.isRepository(directory, ProcessCommand.configFor(gitSettings.getGitExecutable().getExecutablePath()))) {
        throw new ValidationException(CloneTexts.getLocalPathError());
      }
    }
  }

  @Override
  public String getDescription() {
    return title;
  }

  @Override
  public @NotNull Control createControl( @NotNull Composite parent ) {
    Composite control = CompositeUtils.createComposite(parent);

    FieldModel model = new FieldModel();

    primaryField = new TextField(CloneTexts.getNameLabel(), model, control);

    secondaryField = new TextField(CloneTexts.getUrlLabel(), model, control);

    ListEditor providerInput = new ListEditor(CloneTexts.getProviderLabel(), control);
    providerField = new ProviderField(providerInput, "Provider", control);
    // Every edit is written into the settings as the URL right away, so the stored URL follows the
    // typing and not only proceed.
    providerInput.onChange((String text) -> repositoryModel.setUrl(text));
    Control providerHint = LabelFactory.createLabel("e.g. https://user@server:port/path/to/repository", ThreadChecker.getTheme().getHintFont(), control);

    Path path = initialPath != null ? initialPath : repositoryModel.getRepositoryPath();
    pathField = PathEditor.create(CloneTexts.getLocalPathLabel(), path, location, CloneTexts.getLocalPathHint(), fileChooserFactory, errorHandler, control);

    Control switcherControl = pageSwitcher.createControl(control);

    FormUtils.group(primaryField, FormUtils.wrap(providerField), FormUtils.wrap(providerHint));
    FormUtils.group(secondaryField, FormUtils.wrap(pathField));

    // Needs the provider input to exist, since it fills that input's item list and preselected
    // text.
    initializeUrlField(providerInput);

    // Picking a provider pointer queues background tasks on the executor; their callback puts the
    // resulting URL into the field and then clears it.
    providerField.setListener((ProviderListener) pointer -> ProviderTasks.queueTasks(cloneService, cloneContext, executor, credentialsProvider, pointer, errorHandler, (String url) -> {
      providerField.setText(url);
      providerField.clear();
    }));

    primaryField.initialize();

    // All four editors must already be created, because registerEditors reads each of them.
    registerEditors(getEditorRegistry());

    ControlBinder bindings = ControlBinder.create();
    primaryField.bind(bindings);
    providerField.bind(bindings);
    secondaryField.bind(bindings);
    pathField.bind(bindings);
    // One update after all bindings are in place, so the bound state starts from the initial field
    // values.
    bindings.update();

    LayoutBuilder builder = LayoutBuilder.create(control);

    builder.newRow();

    builder.margins();
    builder.spacing();
    builder.defaults();

    // Each element gets its own row, top to bottom: name, provider, hint, URL label field, path,
    // then the page switcher aligned to the end.
    builder.add(primaryField, builder.row(), 0, 1, 4);
    builder.newRow();
    builder.add(providerField, builder.row(), 1);
    builder.newRow();
    builder.add(providerHint, builder.row(), 3);
    builder.newRow();
    builder.add(secondaryField, builder.row(), 0, 1, 4);
    builder.newRow();
    builder.add(pathField, builder.row(), 1);
    builder.newRow();
    builder.add(switcherControl, builder.row(), 0, 1, 4, Alignment.END, Alignment.FILL);

    return control;
  }

  @Override
  public void proceed() {
    // URL mode takes precedence over a selected path; getFocusControl follows the same order.
    if (providerField.isUrlMode()) {
      openUrlOrPath(providerField.getUrlText());
    }
    else if (pathField.isSelected()) {
      Path path = Preconditions.checkNotNull(pathField.getPath());
      // The path is saved before the repository check, so it is remembered even when the page then
      // stays put.
      repositoryModel.setRepositoryPath(path);

      ProcessCommand gitExecutable = gitSettings.getGitExecutable();
      if (!Repository3.isRepository(path, ProcessCommand.configFor(gitExecutable.getExecutablePath()))) {
        // A path that is not a repository leaves the wizard on this page without switching.
        return;
      }

      pageSwitcher.switchTo(new LocalRepositoryPage(path, recentList, gitExecutable));
    }
    else {
      // Reached only when neither URL mode nor a path selection is active.
      throw new IllegalTimestampException();
    }
  }

  @Override
  public Control getFocusControl() {
    if (providerField.isUrlMode()) {
      return providerField.getFocusControl();
    }
    if (pathField.isSelected()) {
      return pathField.getFocusControl();
    }
    return super.getFocusControl();
  }

  private void initializeUrlField( ListEditor urlField ) {
    String url = initialUrl != null ? initialUrl : getClipboardUrl(urlField.getControl().getDisplay());

    // The recent URLs from the settings are ordered for display, using the property value as the
    // limit passed to Lists.orderForDisplay.
    List<String> urls = Lists.orderForDisplay(repositoryModel.getRecentUrls(), maxRecentUrlsProp.getValue(), BooleanOrder.DEFAULT);

    urlField.setItems(urls, url);
  }

  @Nullable
  private String getClipboardUrl( Display display ) {
    Clipboard clipboard = new Clipboard(display);
    try {
      Object data = clipboard.getContents(TextTransfer.getInstance());
      if (data instanceof String text && text.length() < 500 && text.contains("://")) {
        return new URI(text).toString();
      }
    }
    catch (URISyntaxException ignored) {
    }
    finally {
      // The clipboard holds a native resource, so it is released in finally on both the return and
      // the exception paths.
      clipboard.dispose();
    }
    return null;
  }

  private void registerEditors( EditorRegistry registry ) {
    // Every registration names this page as the checker, so each control's validation goes through
    // checkEditor.
    registry.registerCheckingEditor(primaryField, this);
    registry.registerCheckingEditor(secondaryField, this);
    registry.registerCheckingEditor(providerField.getInput(), this);
    registry.registerCheckingEditor(pathField.getControl(), this);
  }

  private void openUrlOrPath( String text ) {
    openLocation(RemoteUrl.parse(text));
  }

  private void openLocation( RemoteUrl url ) {
    // Anything RemoteUrl does not classify as a local path goes straight to the remote page.
    if (!url.isLocalPath()) {
      pageSwitcher.switchTo(new RemoteRepositoryPage(url, recentList, gitSettings, credentialsProvider));
    }
    else {
      try {
        // The URL string is converted into a Path; if the platform rejects it, the catch treats
        // the input as remote instead.
        pageSwitcher.switchTo(new LocalRepositoryPage(Paths.get(url.toString()), recentList, gitSettings.getGitExecutable()));
      }
      catch (InvalidPathException ex) {
        log.debug(ex.getMessage());
        pageSwitcher.switchTo(new RemoteRepositoryPage(url, recentList, gitSettings, credentialsProvider));
      }
    }
  }

}
