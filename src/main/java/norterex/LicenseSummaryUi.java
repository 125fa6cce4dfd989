/*
 * Renders a LicenseSummary as an SWT panel: one info row per entry with separators between them,
 * then an optional button row. Rows are plain when no license action is given and links otherwise.
 * A "Copy Evaluation-ID" button appears whenever the summary has evaluation ids and copies them
 * joined by newlines.
 */
package norterex;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LicenseSummaryUi
{
	public static void copyToClipboard( @NotNull List optIds )
	{
		// Joins each element's toString with newlines, e.g. two hashes a and b give "a\nb".
		ThreadChecker.setClipboardText(
			(String)optIds.stream()
				.map( hash -> hash.toString() )
				.collect( Collectors.joining( "\n" ) ) );
	}

	@NotNull
	public static Composite createSummaryPanel(
		@NotNull LicenseSummary summary,
		@Nullable AbstractAction license,
		@NotNull Composite parent )
	{
		// Rows are plain only when no license action is supplied.
		boolean active = license == null;
		Composite panel = CompositeUtils.createComposite( parent );

		LinkPanel linkPanel = LinkPanel.create( panel );
		{
			boolean first = true;
			for( Object value1 : summary.getEntries() )
			{
				Map.Entry value = (Map.Entry)value1;

				// The separator goes before every row except the first.
				if( !first ) linkPanel.addSeparator();
				first = false;

				linkPanel.add( createInfoRow( (String)value.getKey(), (String)value.getValue(), panel, active ) );
			}
		}

		Button licenseButton = license != null ?
			ButtonFactory.create(
				license,
				panel )
			: null;

		List evaluationIds = summary.getEvaluationIds();
		Button evaluationIdButton = evaluationIds != null ?
			ButtonFactory.create(
				AbstractAction.create(
					"Copy Evaluation-ID",
					() -> copyToClipboard( evaluationIds ) ),
				panel )
			: null;

		if( licenseButton != null || evaluationIdButton != null )
		{
			linkPanel.newRow();

			// Both buttons share a spaced bar with the evaluation button first; a single button is
			// placed alone at the end of the row.
			if( licenseButton != null && evaluationIdButton != null )
			{
				linkPanel.add(
					new ButtonBar( panel )
						.spaced()
						.add( evaluationIdButton )
						.gap()
						.add( licenseButton ) );
			}
			else
			{
				// Picks the evaluation button if present, else the license button; the enclosing
				// check guarantees one is non-null.
				linkPanel.add(
					Objects.requireNonNullElse( evaluationIdButton, licenseButton ),
					Alignment.END );
			}
		}

		return panel;
	}

	@NotNull
	private static InfoRow createInfoRow( String key, String value, Composite con, boolean active )
	{
		InfoRow row = active ?
			InfoRow.create(
				key,
				con )
			: InfoRow.createLink(
				key,
				con );
		row.setValue( value );

		return row;
	}
}
