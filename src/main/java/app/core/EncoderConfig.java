package app.core;

import app.function.ByteArrayFunction;
import app.registry.ConfigBuilder;

/**
 * Maps every message class to its encoder instance, and also serves as a ByteArrayFunction that
 * passes byte arrays through unchanged.
 */
public final class EncoderConfig implements ByteArrayFunction {
	public static final EncoderConfig INSTANCE;
	public static final EncoderConfig SECOND_INSTANCE;
	/**
	 * There are 141 registrations, and slot N pairs with encoder N even where the key class has
	 * another name: slot 8 is ExportResult with MessageEncoder8, and slot 12 is ScriptStore with
	 * MessageEncoder12. Each key class appears exactly once, so nothing here relies on how
	 * register treats a repeated key. A class literal used as a key does not initialise that
	 * class. Reading an encoder's INSTANCE does initialise the encoder class, so every static
	 * block below has run at the latest by the end of the first configure call.
	 */
	public void configure(ConfigBuilder configBuilder) {
		configBuilder.register(Message1.class, MessageEncoder1.INSTANCE);
		configBuilder.register(Message2.class, MessageEncoder2.INSTANCE);
		configBuilder.register(Message3.class, MessageEncoder3.INSTANCE);
		configBuilder.register(Message4.class, MessageEncoder4.INSTANCE);
		configBuilder.register(Message5.class, MessageEncoder5.INSTANCE);
		configBuilder.register(Message6.class, MessageEncoder6.INSTANCE);
		configBuilder.register(Message7.class, MessageEncoder7.INSTANCE);
		// This key is ExportResult, not a Message class, yet its slot still takes MessageEncoder8.
		configBuilder.register(ExportResult.class, MessageEncoder8.INSTANCE);
		configBuilder.register(Message9.class, MessageEncoder9.INSTANCE);
		configBuilder.register(Message10.class, MessageEncoder10.INSTANCE);
		configBuilder.register(Message11.class, MessageEncoder11.INSTANCE);
		configBuilder.register(ScriptStore.class, MessageEncoder12.INSTANCE);
		configBuilder.register(Message13.class, MessageEncoder13.INSTANCE);
		configBuilder.register(Message14.class, MessageEncoder14.INSTANCE);
		configBuilder.register(Message15.class, MessageEncoder15.INSTANCE);
		// Some slots take an INSTANCE from a class without an encoder-style name (here
		// PreloadTask). Any such class must supply the encoder type that register expects.
		configBuilder.register(Message16.class, PreloadTask.INSTANCE);
		configBuilder.register(Message17.class, RedeemCancelListener.INSTANCE);
		configBuilder.register(Message18.class, MessageEncoder18.INSTANCE);
		configBuilder.register(Message19.class, MessageEncoder19.INSTANCE);
		configBuilder.register(Message20.class, MessageEncoder20.INSTANCE);
		configBuilder.register(Message21.class, MessageEncoder21.INSTANCE);
		configBuilder.register(Message22.class, EditState.INSTANCE);
		configBuilder.register(Message23.class, MessageEncoder23.INSTANCE);
		configBuilder.register(Message24.class, MessageEncoder24.INSTANCE);
		configBuilder.register(Message25.class, MessageEncoder25.INSTANCE);
		configBuilder.register(Message26.class, MessageEncoder26.INSTANCE);
		configBuilder.register(Message27.class, MessageEncoder27.INSTANCE);
		configBuilder.register(Message28.class, ScheduleAlarmManager.INSTANCE);
		configBuilder.register(Message29.class, MessageEncoder29.INSTANCE);
		configBuilder.register(Message30.class, MessageEncoder30.INSTANCE);
		configBuilder.register(Message31.class, TaskIdPredicate.INSTANCE);
		configBuilder.register(Message32.class, MessageEncoder32.INSTANCE);
		configBuilder.register(Message33.class, ScheduleManager.INSTANCE);
		configBuilder.register(Message34.class, MessageEncoder34.INSTANCE);
		configBuilder.register(Message35.class, MessageEncoder35.INSTANCE);
		// ChainEncoder instances fill slots 36, 37, 52, 53, 54, 71, 97, 119, 121, 135, 140 and
		// 141. Their static blocks run when this method first reads them.
		configBuilder.register(Message36.class, ChainEncoderFive.INSTANCE);
		configBuilder.register(Message37.class, ChainEncoderTen.INSTANCE);
		configBuilder.register(Message38.class, RecorderTask.INSTANCE);
		configBuilder.register(Message39.class, MessageEncoder39.INSTANCE);
		configBuilder.register(Message40.class, MessageEncoder40.INSTANCE);
		configBuilder.register(Message41.class, MessageEncoder41.INSTANCE);
		configBuilder.register(Message42.class, MessageEncoder42.INSTANCE);
		configBuilder.register(Message43.class, MessageEncoder43.INSTANCE);
		configBuilder.register(Message44.class, ScreenRecorder.INSTANCE);
		configBuilder.register(Message45.class, MessageEncoder45.INSTANCE);
		configBuilder.register(DelayedFocusRunnable.class, MessageEncoder46.INSTANCE);
		configBuilder.register(FolderMenuController.class, FileListAdapter.INSTANCE);
		configBuilder.register(ScriptRequest.class, FileViewHolder.INSTANCE);
		configBuilder.register(Message49.class, MessageEncoder49.INSTANCE);
		configBuilder.register(AsyncRequestTask.class, MessageEncoder50.INSTANCE);
		configBuilder.register(AlertRunnable.class, MessageEncoder51.INSTANCE);
		configBuilder.register(Message52.class, ChainEncoderTwo.INSTANCE);
		configBuilder.register(Message53.class, ChainEncoderSeven.INSTANCE);
		// Slot 54 is keyed by ConfirmRunnable and served by ChainEncoderTwelve.
		configBuilder.register(ConfirmRunnable.class, ChainEncoderTwelve.INSTANCE);
		configBuilder.register(DeleteConfirmListener.class, MessageEncoder55.INSTANCE);
		configBuilder.register(Message56.class, MessageEncoder56.INSTANCE);
		configBuilder.register(Message57.class, MessageEncoder57.INSTANCE);
		configBuilder.register(Message58.class, MessageEncoder58.INSTANCE);
		configBuilder.register(Message59.class, MessageEncoder59.INSTANCE);
		configBuilder.register(Message60.class, MessageEncoder60.INSTANCE);
		configBuilder.register(AppUtils.class, MessageEncoder61.INSTANCE);
		configBuilder.register(ScrollListener.class, MessageEncoder62.INSTANCE);
		configBuilder.register(DialogDismissListener.class, AccessibilityHelper.INSTANCE);
		configBuilder.register(UpdateDismissListener.class, DelayedAction2.INSTANCE);
		configBuilder.register(ScrollToSectionRunnable.class, LogClickListener.INSTANCE);
		configBuilder.register(CropPostRunnable.class, MessageEncoder66.INSTANCE);
		configBuilder.register(UpgradeListener.class, CropClickListener.INSTANCE);
		configBuilder.register(MaxHeightScrollView.class, OnCropRectChangedListener.INSTANCE);
		configBuilder.register(Message69.class, FolderDeleteListener.INSTANCE);
		configBuilder.register(ApiTagClickListener.class, MessageEncoder70.INSTANCE);
		configBuilder.register(CodeSnippets.class, ChainEncoderEleven.INSTANCE);
		configBuilder.register(CropScaleListener.class, InputCallback.INSTANCE);
		configBuilder.register(Message73.class, MessageEncoder73.INSTANCE);
		configBuilder.register(Message74.class, MessageEncoder74.INSTANCE);
		configBuilder.register(CompletionItem.class, MessageEncoder75.INSTANCE);
		configBuilder.register(CompletionKind.class, MessageEncoder76.INSTANCE);
		configBuilder.register(Message77.class, MessageEncoder77.INSTANCE);
		configBuilder.register(FileLongClickListener.class, CreateFolderListener.INSTANCE);
		configBuilder.register(FileAgeComparator.class, MessageEncoder79.INSTANCE);
		configBuilder.register(CompletionAdapter.class, MessageEncoder80.INSTANCE);
		configBuilder.register(Message81.class, MessageEncoder81.INSTANCE);
		configBuilder.register(Message82.class, LogEntry.INSTANCE);
		configBuilder.register(Message83.class, FolderMoveListener.INSTANCE);
		configBuilder.register(Message84.class, MessageEncoder84.INSTANCE);
		configBuilder.register(Message85.class, LogClickListener2.INSTANCE);
		configBuilder.register(Message86.class, MessageEncoder86.INSTANCE);
		configBuilder.register(Message87.class, MessageEncoder87.INSTANCE);
		configBuilder.register(Message88.class, MessageEncoder88.INSTANCE);
		configBuilder.register(Message89.class, FastScroller.INSTANCE);
		configBuilder.register(Message90.class, MessageEncoder90.INSTANCE);
		configBuilder.register(Message91.class, MessageEncoder91.INSTANCE);
		configBuilder.register(Message92.class, MessageEncoder92.INSTANCE);
		configBuilder.register(Message93.class, MessageEncoder93.INSTANCE);
		configBuilder.register(Message94.class, LogLineHolder.INSTANCE);
		configBuilder.register(Message95.class, MessageEncoder95.INSTANCE);
		configBuilder.register(Message96.class, FileItem.INSTANCE);
		configBuilder.register(Message97.class, ChainEncoderThree.INSTANCE);
		configBuilder.register(Message98.class, FilterResult.INSTANCE);
		configBuilder.register(Message99.class, MessageEncoder99.INSTANCE);
		configBuilder.register(Message100.class, AppLogger.INSTANCE);
		configBuilder.register(Message101.class, MessageEncoder101.INSTANCE);
		configBuilder.register(Message102.class, LogListener.INSTANCE);
		configBuilder.register(UpdateShowListener.class, MessageEncoder103.INSTANCE);
		configBuilder.register(Message104.class, MessageEncoder104.INSTANCE);
		configBuilder.register(Message105.class, MessageEncoder105.INSTANCE);
		configBuilder.register(AllTabClickListener.class, QuotaLock.INSTANCE);
		configBuilder.register(Message107.class, MessageEncoder107.INSTANCE);
		configBuilder.register(Message108.class, CanvasAction.INSTANCE);
		configBuilder.register(Message109.class, MessageEncoder109.INSTANCE);
		configBuilder.register(Message110.class, MessageEncoder110.INSTANCE);
		configBuilder.register(Message111.class, MessageEncoder111.INSTANCE);
		configBuilder.register(StreamDrainer.class, MessageEncoder112.INSTANCE);
		configBuilder.register(ImageFileFilter.class, MessageEncoder113.INSTANCE);
		configBuilder.register(Message114.class, MessageEncoder114.INSTANCE);
		configBuilder.register(Message115.class, MessageEncoder115.INSTANCE);
		configBuilder.register(Message116.class, MessageEncoder116.INSTANCE);
		configBuilder.register(FlowLayout.class, LogListAdapter.INSTANCE);
		configBuilder.register(SearchTextWatcher.class, FileItem2.INSTANCE);
		configBuilder.register(Message119.class, ChainEncoderFour.INSTANCE);
		configBuilder.register(Message120.class, MessageEncoder120.INSTANCE);
		configBuilder.register(Message121.class, ChainEncoderNine.INSTANCE);
		configBuilder.register(Message122.class, MessageEncoder122.INSTANCE);
		configBuilder.register(Message123.class, ScriptCallback.INSTANCE);
		configBuilder.register(EditorSnippetController.class, ProjectionCallback.INSTANCE);
		configBuilder.register(Message125.class, MessageEncoder125.INSTANCE);
		configBuilder.register(Message126.class, ScreenshotActionListener.INSTANCE);
		configBuilder.register(Message127.class, MessageEncoder127.INSTANCE);
		configBuilder.register(Message128.class, MessageEncoder128.INSTANCE);
		configBuilder.register(Message129.class, MessageEncoder129.INSTANCE);
		configBuilder.register(Message130.class, DateSetListener.INSTANCE);
		configBuilder.register(Message131.class, MessageEncoder131.INSTANCE);
		configBuilder.register(Message132.class, MessageEncoder132.INSTANCE);
		configBuilder.register(ServiceFactory.class, MessageEncoder133.INSTANCE);
		// Using PaywallDialog.class as a key only needs the Class object; it does not run any of
		// the dialog code.
		configBuilder.register(PaywallDialog.class, MessageEncoder134.INSTANCE);
		configBuilder.register(Message135.class, ChainEncoderEight.INSTANCE);
		configBuilder.register(Message136.class, DelayedAction.INSTANCE);
		configBuilder.register(Message137.class, OcrEngine.INSTANCE);
		configBuilder.register(Message138.class, MessageEncoder138.INSTANCE);
		configBuilder.register(Message139.class, MessageEncoder139.INSTANCE);
		// Slot 140 is keyed by DelayedScaleRunnable and served by ChainEncoderOne.
		configBuilder.register(DelayedScaleRunnable.class, ChainEncoderOne.INSTANCE);
		configBuilder.register(Message141.class, ChainEncoderSix.INSTANCE);
	}
	/**
	 * Returns the same array object. A null input passes through as null, and any non-byte[] value
	 * throws ClassCastException.
	 */
	public Object apply(Object object) {
		return (byte[]) object;
	}
	public EncoderConfig() {}
	static  {
		// The two instances have no fields and differ only by identity.
		INSTANCE = new EncoderConfig();
		SECOND_INSTANCE = new EncoderConfig();
	}
}
