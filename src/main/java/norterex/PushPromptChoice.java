/*
 * Handles the user's answer to a push prompt: accepting queues a push operation titled "Push",
 * declining does nothing further, and either answer may be remembered in the integrator's
 * settings.
 */
package norterex;

class PushPromptChoice extends ChoiceListener {

	final FeatureIntegrator integrator;
	final PushStep pushStep;
	final Repository session;
	final Ref2 featureBranch;
	final Remote remote;
	final OperationQueue operations;
	final ConfirmationDialog dialog;

	PushPromptChoice( FeatureIntegrator integrator, OperationQueue operations, PushStep pushStep, Ref2 featureBranch, Remote remote, Repository session, ConfirmationDialog dialog ) {
		super();

		this.integrator = integrator;
		this.operations = operations;
		this.pushStep = pushStep;
		this.featureBranch = featureBranch;
		this.remote = remote;
		this.session = session;
		this.dialog = dialog;
	}

	@Override
	protected void accept() {
		saveChoice( true );

		OperationTitle uiUpdateListener = new OperationTitle( "Push" );
		operations.execute( new PushStepCallback( this ), uiUpdateListener );
	}

	@Override
	protected void decline() {
		saveChoice( false );
	}

	private void saveChoice( boolean pushFeatureBranch ) {
		// The answer is stored only when the dialog's checkbox is selected, as true on accept and
		// false on decline; otherwise the stored setting keeps its previous value.
		if( dialog.isCheckboxSelected() ) {

			String settingKey = "stdFeatureIntegratePush";
			integrator.settings.setBoolean( settingKey, pushFeatureBranch );
		}
	}
}
