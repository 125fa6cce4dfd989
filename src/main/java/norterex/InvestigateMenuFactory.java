/*
 * Specialises the investigate controller for the window by putting log actions ahead of the
 * inherited context-menu and toolbar entries, and by building the window title from the current
 * blame. Both fillers wrap the superclass filler: they add their own items and a separator, then
 * delegate. As a result, inherited items always come after the log actions.
 */
package norterex;

import java.nio.charset.Charset;

import org.jetbrains.annotations.Nullable;

class InvestigateMenuFactory extends InvestigateController {

  final InvestigateEnvironment environment;
  final InvestigateWindow window;

  InvestigateMenuFactory(InvestigateWindow window,
      InvestigateHost context, Charset defaultEncoding, ProcessContext errorHandler,
      InvestigateEnvironment environment) {
    super(context, defaultEncoding, errorHandler);

    this.window = window;
    this.environment = environment;
  }

  @Override
  protected ListMenuFiller createMenuFiller() {
    ListMenuFiller fillMenu = super.createMenuFiller();

    // Each log item is added only when the window can build it, which needs exactly one selected
    // line with a log target. The separator is added regardless.
    return (table, selection) -> {
      MenuAction openFileLogAction = window.createLogItem(selection, true);
      if (openFileLogAction != null) {
        table.add(openFileLogAction);
      }

      MenuAction openRepositoryLogAction = window.createLogItem(selection, false);
      if (openRepositoryLogAction != null) {
        table.add(openRepositoryLogAction);
      }

      table.addSeparator();

      fillMenu.fillMenu(table, selection);
    };
  }

  @Override
  protected LogMenuFiller createToolbarFiller() {
    LogMenuFiller fillToolbar = super.createToolbarFiller();

    final InvestigateEnvironment environment = this.environment;

    return (table, part) -> {
      table.add(new OpenFileLogAction(this, "Open File Log", part, environment));
      table.add(new OpenRepositoryLogAction(this, "Open Repository Log", part, environment));
      table.addSeparator();

      fillToolbar.fillMenu(table, part);
    };
  }

  @Override
  protected String buildTitle(boolean active, @Nullable BlameSelection model) {
    // With a blame the title reads like "Foo.java [repo] - Investigate": the file name, then the
    // last path element of the root. With no model or no blame it is just "Investigate".
    Blame blame = model != null ? model.getBlame() : null;

    StringBuilder title = new StringBuilder();

    if (blame != null) {
      title.append(blame.getFile()
          .getName());
      title.append(" [");
      title.append(blame.getRoot()
        .getPath()
        .getFileName());
      title.append("] - ");
    }

    title.append("Investigate");
    return title.toString();
  }
}
