package norterex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class HostingProviderEditor implements EditorListener
{
	private final Map<HostingProvider, Control> controls;
	private final Map<HostingProvider, RepositoryActions> editors;
	private final boolean edit;
	/**
	 * null if not given
	 */
	@Nullable
	final String presetName;
	@NotNull
	private final Collection<? extends RemoteDescriptor> existingConfigs;
	@NotNull
	private final List<HostingProvider> providers;
	private final ProviderSuccessListener successListener;
	private final Executor executor;
	private final ProcessContext context;
	private final TaskExecutor taskRunner;
	private @Nullable ComboViewerBase providerCombo;
	private ControlSwitcher container;

	/**
	 * Check if the name of the account is set and does not collide with names of existing accounts.
	 *
	 * @param nameTF          name field to take the name from
	 * @param account         account to compare the name with
	 * @param existingConfigs existing configurations to check against, cannot be <code>null</code>
	 * @throws ValidationException if validation failed
	 */
	public static void validateName(@NotNull LabeledTextField nameTF, @NotNull RemoteDescriptor account, @NotNull Collection<? extends RemoteDescriptor> existingConfigs)
			throws ValidationException
	{
		String name = nameTF.getTextOrNull();
		if (name == null)
		{
			throw new ValidationException(nameTF.getControl(), "sgHostingProviderAddEnterName",
					"Please enter the configuration name.",
					"The configuration name will help you to identify the configuration.");
		} else
		{
			for (RemoteDescriptor existingAccount : existingConfigs)
			{
				if (account.getObject() == existingAccount.getObject())
				{
					continue;
				}

				if (Objects.equals(existingAccount.getName(), name))
				{
					throw new ValidationException(nameTF.getControl(), "sgHostingProviderAddDuplicateName",
							"There is already another configuration with the same name.",
							"The configuration name must be unique.");
				}
			}
		}
	}

	/**
	 * Check if the account has the same parameters as a already existing account.
	 *
	 * @param existingAccounts existing accounts, to check against, cannot be <code>null</code>
	 * @param provider         account provider, cannot be <code>null</code>
	 * @param account          account to validate, cannot be <code>null</code>
	 * @throws ValidationException if validation failed
	 */
	public static void validateParameters(@NotNull Collection<? extends RemoteDescriptor> existingAccounts, @NotNull HostingProvider provider,
										  @NotNull RemoteDescriptor account) throws ValidationException
	{
		for (RemoteDescriptor existing : existingAccounts)
		{
			if (existing.getObject() == account.getObject())
			{
				continue;
			}

			if (account.getRemoteName().equals(existing.getRemoteName())
					&& provider.hasSameParameters(account, existing))
			{
				throw new ValidationException(
						(Control) null, // no good place to attach this to
						"sgHostingProviderAddDuplicateParameters",
						"There is already another configuration with identical parameters.",
						existing.getName() + " has the same connection parameters. " +
								"It makes no sense to have duplicate configurations for the same account.");
			}
		}
	}

	/**
	 * Validate the account and show an error to the user when there was one.
	 *
	 * @param existingConfigs  existing accounts
	 * @param provider         account provider, cannot be <code>null</code>
	 * @param remoteDescriptor account to validate, cannot be <code>null</code>
	 * @param ctx              process context to use for all subprocesses
	 * @return whether validation stayed valid (true) or encountered an error (false)
	 * @see #validateParameters(Collection, HostingProvider, RemoteDescriptor)
	 */
	public static boolean validateAndReport(@NotNull Collection<? extends RemoteDescriptor> existingConfigs, @NotNull HostingProvider provider, @NotNull RemoteDescriptor remoteDescriptor,
											@NotNull ProcessContext ctx)
	{
		try
		{
			validateParameters(existingConfigs, provider, remoteDescriptor);
		} catch (ValidationException ex)
		{
			Dialogs.showError("sgHostingProviderAddFailed",
					"Hosting provider",
					ex.getMessage(),
					ex.getDetails(),
					false,
					ctx);
			return false;
		}

		return true;
	}

	/**
	 * Initialize the editor.
	 *
	 * @param edit            passed on to the editors of the hosting providers
	 * @param presetName      additional first entry of the provider selection, or <code>null</code> to preselect the
	 *                        first provider. The selected provider is <code>null</code> if this entry is selected.
	 *                        This parameter is ignored when the hosting providers list contains only one entry.
	 * @param existingConfigs existing configuration to validate names and parameters against
	 * @param providers       hosting providers to add to the dialog, must be a non-empty list
	 * @param taskRunner      executor used for running tasks
	 * @param successListener listener that is called on success
	 * @param executor        executor which runs server requests
	 * @param ctx             process context to use for all subprocesses
	 */
	public HostingProviderEditor(boolean edit,
								 @Nullable String presetName,
								 @NotNull Collection<? extends RemoteDescriptor> existingConfigs,
								 @NotNull List<HostingProvider> providers,
								 @NotNull TaskExecutor taskRunner,
								 @NotNull ProviderSuccessListener successListener,
								 @NotNull Executor executor,
								 @NotNull ProcessContext ctx)
	{
		controls = new HashMap<>();
		editors = new HashMap<>();

		Preconditions.checkState(providers.size() >= 1);

		this.edit = edit;
		this.presetName = presetName;
		this.existingConfigs = existingConfigs;
		this.providers = providers;
		this.successListener = successListener;
		this.executor = executor;
		this.context = ctx;
		this.taskRunner = taskRunner;
	}

	@Override
	public void editorChanged(@NotNull EditorControl sender)
	{
		refreshContainer();
	}

	public Control createControl(PageContext page, @NotNull Composite parent)
	{
		Composite area = CompositeUtils.createComposite(parent);

		container = new ControlSwitcher(area);
		for (HostingProvider provider : providers)
		{
			RepositoryActions editor = provider.createEditor(edit, false, existingConfigs, executor, context);
			editors.put(provider, editor);
			Control control = editor.createControl(new PageHost(), container);
			controls.put(provider, control);
			editor.setInput(page.getInput());
		}

		if (providers.size() >= 2)
		{
			providerCombo = new ProviderLabelProvider(this, null, area);

			List<Object> input = new ArrayList<>(providers);
			input.sort(ComparatorFactory.byLabel(o -> ((HostingProvider) o).getLabel(false)));
			if (presetName != null)
			{
				input.add(0, presetName);
			}
			providerCombo.setInput(input);
			if (presetName == null)
			{
				providerCombo.setSelection(providers.get(0));
			}
			providerCombo.addListener(this);
		}
		page.finish();
		refreshContainer();

		FormBuilder builder = FormBuilder.of(area);
		if (providerCombo != null)
		{
			builder.add(providerCombo.getControl());
			builder.layout();
		}
		builder.setPanel(container);

		return area;
	}

	/**
	 * Validate the entered account and check the connectivity in the background.
	 *
	 * @return <code>false</code> if no provider is selected
	 */
	public boolean confirm()
	{
		HostingProvider provider = getSelectedProvider();
		if (provider == null)
		{
			return false;
		}
		RepositoryActions editor = editors.get(provider);
		RemoteSettings account = provider.createAccount(new Object());
		try
		{
			editor.prepareRepository(account);
			validateParameters(existingConfigs, provider, account);

			Set<String> existingNames = collectNames(existingConfigs);

			// Append a counter to the default name until it is unique
			String defaultName = provider.describeAccount(account);
			String accountName = defaultName;
			for (int i = 1; i < Integer.MAX_VALUE && existingNames.contains(accountName); i++)
			{
				accountName = defaultName + " (" + i + ')';
			}
			account.setName(accountName);
		} catch (ValidationException ex)
		{
			ErrorReporter.report(ex, context);
			return true;
		}

		editor.runInBackground(account, () ->
		{
			StoreRepositoryTask storeRepositoryTask = new StoreRepositoryTask(provider, account, successListener, new ProgressReporter(context));
			taskRunner.execute("Checking connectivity", "Please wait a few moments while connectivity to the hosting provider is checked.", storeRepositoryTask);
		});

		return true;
	}

	@Nullable
	private HostingProvider getSelectedProvider()
	{
		if (providerCombo == null)
		{
			return providers.get(0);
		} else
		{
			Object selection = providerCombo.getSelection();
			return selection instanceof HostingProvider hostingProvider ? hostingProvider : null;
		}
	}

	private void refreshContainer()
	{
		Control control = controls.get(getSelectedProvider());
		container.show(control);
	}

	@NotNull
	private static Set<String> collectNames(@NotNull Collection<? extends RemoteDescriptor> existingConfigs)
	{
		Set<String> existingNames = new HashSet<>();
		for (RemoteDescriptor config : existingConfigs)
		{
			existingNames.add(config.getName());
		}
		return existingNames;
	}
}
