package norterex;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The account creation dialog using {@link HostingProviderEditor}
 */
final class HostingProviderAddDialog extends BaseDialog
{
	private final HostingProviderEditor providerEditor;
	private RemoteSettings account;
	private HostingProvider provider;

	/**
	 * @param existingConfigs existing configurations to register new hosting provider accounts, cannot be <code>null</code>
	 * @param providers       hosting providers from which to choose, cannot be empty <strong>and</strong> cannot be <code>null</code>
	 * @param ctx             process context to use for all subprocesses
	 */
	public HostingProviderAddDialog(@NotNull Collection<? extends RemoteDescriptor> existingConfigs,
									@NotNull List<HostingProvider> providers,
									@NotNull Executor executor,
									@NotNull ProcessContext ctx)
	{
		super(SWT.SHEET | SWT.DIALOG_TRIM, "sgHostingProviderAdd", "Configure a new hosting provider account",
			"Select for which hosting provider you want to configure a new account.", ctx);
		providerEditor = new HostingProviderEditor(false, null, existingConfigs, providers,
			(title, info, task) -> ProgressRunner.run(task, executor, title, false, true, ctx),
			(account, provider) ->
			{
				if (!HostingProviderEditor.validateAndReport(existingConfigs, provider, account, ctx))
				{
					// On failed validation the dialog stays open and the account and provider keep
					// their previous values.
					return;
				}

				// Set before closing, so the getters return both values once the dialog has
				// finished.
				this.account = account;
				this.provider = provider;

				// Calls the base OK handling directly, because this class's onOk would only ask
				// the editor to confirm again.
				super.onOk();
			}, executor, ctx);
		setTitle("Add Hosting Provider");
		getOkButton().setText("Add");
	}

	@NotNull
	@Override
	protected Control createControl(@NotNull Composite parent)
	{
		return providerEditor.createControl(page, parent);
	}

	@Override
	protected void onOk()
	{
		// OK only asks the editor to confirm; the dialog closes from the editor's callback, and
		// only after validation passes.
		providerEditor.confirm();
	}

	/**
	 * Get the account configured in this dialog.
	 *
	 * @return entered account data, may be <code>null</code> if not set yet
	 */
	@Nullable
	public RemoteSettings getAccount()
	{
		return account;
	}

	/**
	 * Get the selected hosting provider, which is the owner of the account instance from {@link #getAccount()}
	 *
	 * @return the provider or null
	 */
	@Nullable
	public HostingProvider getProvider()
	{
		return provider;
	}
}
