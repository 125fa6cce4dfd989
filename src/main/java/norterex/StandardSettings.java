/*
 * Workspace settings stored in std.yml that combine static, process-wide feature properties with
 * booleans stored in the file. The static flags are read once, when the class loads, most of them
 * with the advanced-actions property passed as the condition, and each isFlag getter also requires
 * the advanced mode stored in the file. The advanced value those getters use is captured when the
 * instance is built, while isAdvancedEnabled reads the live setting.
 */
package norterex;

import java.nio.file.Path;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class StandardSettings extends YamlSettings {
   /**
    * Read once when the class loads; later changes to the property do not reach these static
    * flags.
    */
   private static final boolean advancedActions = new AdvancedActionsProp().getValue();
   private static final boolean flagB = new FlagBProp().getValueIf(advancedActions);
   private static final boolean flagC = new FlagCProp().getValueIf(advancedActions);
   private static final boolean flagD = new FlagDProp().getValueIf(advancedActions);
   /**
    * Unlike its neighbours, flagE is read with getValue, so the advanced-actions property does not
    * gate it; only the stored advanced mode does.
    */
   private static final boolean flagE = new FlagEProp().getValue();
   private static final boolean flagF = new FlagFProp().getValueIf(advancedActions);
   private static final boolean flagG = new FlagGProp().getValueIf(advancedActions);
   private static final boolean flagH = new FlagHProp().getValueIf(advancedActions);
   private static final boolean flagI = new FlagIProp().getValueIf(advancedActions);
   private static final boolean flagJ = new AdvancedIgnoreProp().getValueIf(advancedActions);
   private static final boolean flagK = new AdvancedIndexEditorProp().getValueIf(advancedActions);
   private static final boolean flagL = new AdvancedLfsProp().getValueIf(advancedActions);
   private static final boolean flagM = new AdvancedMergeProp().getValueIf(advancedActions);
   private static final boolean flagN = new FlagNProp().getValueIf(advancedActions);
   private static final boolean flagO = new FlagOProp().getValueIf(advancedActions);
   private static final boolean flagP = new FlagPProp().getValueIf(advancedActions);
   private static final boolean flagQ = new FlagQProp().getValueIf(advancedActions);
   private static final boolean flagR = new FlagRProp().getValueIf(advancedActions);
   /**
    * Snapshot of advancedProp taken in the constructor; setAdvancedEnabled does not change it, so
    * the flag getters keep the old mode until a new instance is made.
    */
   private final boolean advancedEnabled;
   /**
    * A field initializer, so it runs after the superclass constructor and before the constructor
    * body reads it; its default is true.
    */
   private final BooleanSetting advancedProp = new BooleanSetting("advanced", true, store);
   private final BooleanSetting doubleClickStageProp;

   public static StandardSettings create(@NotNull Path directory, SettingsSaver propertySaver, @NotNull Set properties) {
      // The settings file is always std.yml inside the given directory.
      return new StandardSettings(directory.resolve("std.yml"), propertySaver, properties);
   }

   private StandardSettings(Path path, SettingsSaver propertySaver, Set properties) {
      super(path, propertySaver, null, properties);
      this.advancedEnabled = this.advancedProp.get();
      this.doubleClickStageProp = new BooleanSetting("doubleClickStage", true, store);
   }

   /**
    * Returns the current stored value, which can differ from advancedEnabled after a call to
    * setAdvancedEnabled.
    */
   public boolean isAdvancedEnabled() {
      return this.advancedProp.get();
   }

   public void setAdvancedEnabled(boolean value) {
      this.advancedProp.set(value);
   }

   /**
    * Every isFlag getter ANDs the captured advanced mode with its static flag; for example,
    * advanced mode true and flagB false gives false.
    */
   public boolean isFlagB() {
      return this.advancedEnabled && flagB;
   }

   public boolean isFlagC() {
      return this.advancedEnabled && flagC;
   }

   public boolean isFlagD() {
      return this.advancedEnabled && flagD;
   }

   public boolean isFlagE() {
      return this.advancedEnabled && flagE;
   }

   public boolean isFlagF() {
      return this.advancedEnabled && flagF;
   }

   public boolean isFlagG() {
      return this.advancedEnabled && flagG;
   }

   public boolean isFlagH() {
      return this.advancedEnabled && flagH;
   }

   public boolean isFlagI() {
      return this.advancedEnabled && flagI;
   }

   public boolean isFlagJ() {
      return this.advancedEnabled && flagJ;
   }

   public boolean isFlagK() {
      return this.advancedEnabled && flagK;
   }

   public boolean isFlagL() {
      return this.advancedEnabled && flagL;
   }

   public boolean isFlagM() {
      return this.advancedEnabled && flagM;
   }

   public boolean isFlagN() {
      return this.advancedEnabled && flagN;
   }

   public boolean isFlagO() {
      return this.advancedEnabled && flagO;
   }

   public boolean isFlagP() {
      return this.advancedEnabled && flagP;
   }

   public boolean isFlagQ() {
      return this.advancedEnabled && flagQ;
   }

   public boolean isFlagR() {
      return this.advancedEnabled && flagR;
   }

   /**
    * Read from the static state of FeatureSwitches rather than from this file, so every instance
    * gives the same answer.
    */
   public boolean isPrimarySwitch() {
      return FeatureSwitches.primary;
   }

   public boolean isSecondarySwitch() {
      return FeatureSwitches.secondary;
   }

   public boolean isDoubleClickStage() {
      return this.doubleClickStageProp.get();
   }

   public void setDoubleClickStage(boolean value) {
      this.doubleClickStageProp.set(value);
   }
}
