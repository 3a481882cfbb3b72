/*
 * Keeps one shared undo/redo history of template compositions and saves the edited composition as
 * a draft. recordEdit pushes a snapshot of the caller's composition onto undoStack and clears
 * redoStack. undo and redo push the caller's current state onto the opposite stack, pop one entry
 * and copy it back into the caller's own object. currentComposition is a separate baseline that
 * the change checks at the end compare against. recordEdit, undo and redo then call
 * saveComposition, which writes composition.json and moves the draft's entry to the front of the
 * ConfigStore list on a background thread, unless currentType blocks saving.
 */
package app.editor2

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.text.TextUtils
import com.google.gson.JsonElement
import com.aldatro.video.model.AllTemplateBean
import com.aldatro.video.model.RefreshDrafts
import com.aldatro.video.model.ResetViewRefreshEvent
import com.aldatro.video.ui.template.model.MediaAssetsComposition
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition
import com.aldatro.video.ui.template.model.VideoEffects
import config.ConfigStore
import org.greenrobot.eventbus.EventBus
import app.file.FileUtil
import log.Logger
import media.MediaFileUtils
import util.FileSizeUtils
import util.MainHandler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Stack

/**
 * The private constructor leaves getInstance as the only way in, so every caller shares these
 * stacks and one baseline.
 */
class CompositionHistory private constructor() {
    /**
     * Holds snapshots pushed by recordEdit and redo; undo pops the top one and copies it into the
     * caller's composition.
     */
    private val undoStack = Stack<TemplateMediaAssetsComposition>()
    /**
     * Holds snapshots of the caller's state pushed by undo; redo pops them, and recordEdit and
     * clearHistory empty the stack.
     */
    private val redoStack = Stack<TemplateMediaAssetsComposition>()
    /**
     * Baseline for the change checks; it is null until the first recordEdit or
     * setCurrentComposition, and again after clearHistory.
     */
    private var currentComposition: TemplateMediaAssetsComposition? = null

    companion object {
        private val instanceHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CompositionHistory() }

        fun getInstance(): CompositionHistory {
            return instanceHolder.value
        }

        /**
         * Lives in the companion, so it is shared by every caller and survives clearHistory;
         * saveCompositionAsync skips saving for 3 and 5 and stamps any other value onto the draft
         * entry.
         */
        private var currentType = 0

        fun setCurrentType(type: Int) {
            currentType = type
        }
    }

    private fun pushRedo(composition: TemplateMediaAssetsComposition) {
        redoStack.add(composition)
    }

    private fun pushUndo(composition: TemplateMediaAssetsComposition) {
        undoStack.add(composition)
    }

    private fun notifyHistoryChanged() {
        EventBus.getDefault().post(ResetViewRefreshEvent(!undoStack.isEmpty(), !redoStack.isEmpty()))
    }

    /**
     * Adds up range.durationL over all assets, e.g. assets of 2000 and 3000 give 5000; a
     * composition with no assets gives 0.
     */
    fun calculateDuration(composition: TemplateMediaAssetsComposition): Long {
        var duration = 0L
        composition.assets.forEach { asset ->
            duration += asset.range.durationL
        }
        return duration
    }

    /**
     * 记录一次编辑操作
     * @param composition 当前编辑后的合成状态
     * @param tag 操作描述
     */
    fun recordEdit(composition: TemplateMediaAssetsComposition, tag: String) {
        // Cover compositions are skipped entirely: nothing is recorded, saved or posted, and
        // redoStack is kept.
        if (composition.isCover) return

        // 排序并拷贝一份当前状态
        composition.sort()

        val newEditComposition = composition.newEmpty()
        composition.copyProperty(newEditComposition)
        // undo later reads this tag from the popped snapshot and moves it onto the redo entry, so
        // the label follows the step.
        newEditComposition.setTipsTagKey(tag)

        if (currentComposition == null) {
            // 第一次编辑，赋值为 currentComposition 并存入 undoStack
            currentComposition = newEditComposition
            pushUndo(newEditComposition)
        } else {
            // 不是第一次编辑：更新 currentComposition，并把当前状态存入 undoStack
            currentComposition?.let {
                // After the first edit, the baseline is a fresh object filled from composition,
                // not the snapshot pushed onto undoStack.
                currentComposition = TemplateMediaAssetsComposition().also { current ->
                    composition.copyProperty(current) // 更新 currentComposition 为当前状态
                }
                pushUndo(newEditComposition) // 把当前状态存入 undoStack
            }
        }
        // 新的编辑之后，撤销过的步骤不能再重做
        redoStack.clear()

        // The history event and the draft save are posted to the main thread, so the draft is
        // written once the edit being recorded has been made (callers record before they change
        // the composition); saveComposition writes on a background thread.
        MainHandler.getInstance().postOnMain {
            notifyHistoryChanged()
            saveComposition(composition)
        }
    }

    /**
     * 撤销操作
     * @param composition 当前状态
     * @return 撤销到的状态，如果没有可撤销的操作返回 null
     */
    fun undo(composition: TemplateMediaAssetsComposition, callback:((Boolean,Boolean)->Unit)): TemplateMediaAssetsComposition? {
        // Returns null with both stacks and the callback untouched when undoStack is empty.
        if (undoStack.isEmpty()) {
            return null
        }

        // The caller's state goes onto redoStack before the pop, so the next redo can return to
        // it.
        val pushedComposition = composition.newEmpty().apply {
            composition.copyProperty(this)
            pushRedo(this)
        }

        val last = undoStack.pop()
        // The callback sees both stacks after the push and the pop; with one undo entry and an
        // empty redoStack it receives (false, true).
        callback(!undoStack.isEmpty(), !redoStack.isEmpty())

        if (last == null) {
            return this.currentComposition
        }
        val newCompContainer = TemplateMediaAssetsComposition()

        try {
            val tipKey: String? = last.getTipsTagKey()
            Logger.d("撤回：$tipKey")
            // The popped entry's tag is moved onto the new redo entry, so that entry carries the
            // label of the step it re-applies; a failure here is only logged and undo goes on.
            pushedComposition.setTipsTagKey(tipKey)
        } catch (ex: java.lang.Exception) {
            Logger.logException("CompositionQueueManager", ex)
        }

        this.currentComposition = newCompContainer
        composition.copyProperty(newCompContainer)

        // Restores in place: the caller's own object receives the popped snapshot and is the
        // return value, while the baseline set just above holds the state from before the restore.
        last.copyProperty(composition)

        // Saved straight away instead of through a main-thread post as in recordEdit, so the JSON
        // is taken from the restored state.
        saveComposition(composition)

        return composition

    }

    /**
     * 重做操作
     * @param composition 当前状态
     * @return 重做到的状态，如果没有可重做的操作返回 null
     */
    fun redo(composition: TemplateMediaAssetsComposition, callback:((Boolean,Boolean)->Unit)): TemplateMediaAssetsComposition? {
        // Mirrors undo with the stacks swapped. It returns null when redoStack is empty; otherwise
        // it first snapshots the caller's state onto undoStack.
        if (redoStack.isEmpty()) {
            return null
        }
        val newCurrent = composition.newEmpty()
        composition.copyProperty(newCurrent)
        pushUndo(newCurrent)

        val next = redoStack.pop()
        callback(!undoStack.isEmpty(), !redoStack.isEmpty())

        if (next == null) {
            return this.currentComposition
        }
        val newCompContainer = TemplateMediaAssetsComposition()

        try {
            val tipKey: String? = next.getTipsTagKey()
            Logger.d("撤回：$tipKey")
            // The tag of the step being re-applied goes onto the new undo entry, so undoing it
            // again shows the same label.
            newCurrent.setTipsTagKey(tipKey)
        } catch (ex: Exception) {
            Logger.logException("CompositionQueueManager", ex)
        }

        this.currentComposition = newCompContainer
        composition.copyProperty(newCompContainer)

        next.copyProperty(composition)

        saveComposition(composition)

        return composition
    }

    /**
     * 清空所有历史记录
     */
    fun clearHistory() {
        // Only resets the in-memory history: no event is posted, nothing is saved, and currentType
        // is kept.
        currentComposition = null
        undoStack.clear()
        redoStack.clear()
    }

    /**
     * JvmOverloads gives Java callers a one-argument form that serialises the composition itself.
     * With an empty editorDirectory nothing is written and an empty string is returned; otherwise
     * the composition.json path is returned even when the write fails, which is only logged.
     */
    @JvmOverloads
    fun writeCompositionJson(composition: TemplateMediaAssetsComposition, obj: JsonElement = composition.toJson()):String {
        val dir = composition.editorDirectory
        if (TextUtils.isEmpty(dir)) {
            return ""
        }

        // 写入主 JSON 文件
        val jsonCachePath = FileUtil.joinPaths(dir, "composition.json")

        if(FileUtil.writeStringToFile(jsonCachePath,obj.toString()).not()) {
            Logger.error("saveCache", "saveJsonToLocal failed")
        }

        return jsonCachePath
    }

    fun saveComposition(mComposition: TemplateMediaAssetsComposition, mBitmap: Bitmap? = null, isRefresh: Boolean = false){
        saveCompositionAsync(mComposition, mBitmap, isRefresh, null)
    }

    @SuppressLint("SimpleDateFormat")
    fun saveCompositionAsync(mComposition: TemplateMediaAssetsComposition, mBitmap: Bitmap?, isRefresh: Boolean, saveSuccessCallback: Runnable?) {
        // 类型为 3 或 5 时不保存
        if (currentType == 3 || currentType == 5) return

        // All file and ConfigStore work runs off the main thread. An exception only logs, and it
        // skips both the callback and the refresh event.
        // Read on the caller's thread, so that later edits don't race the background write.
        val json = mComposition.toJson()
        val duration = calculateDuration(mComposition)
        MainHandler.getInstance().runInBackground {

            try {
                if (TextUtils.isEmpty(mComposition.editorDirectory)) {
                    mComposition.editorDirectory = MediaFileUtils.ensureTempDir("")
                }

                // 写入主 JSON 文件
                val jsonCachePath = writeCompositionJson(mComposition, json)

                val templateItem = ConfigStore.getInstance()
                    .getObject("templateAllItem", AllTemplateBean::class.java)

                val template = templateItem ?: AllTemplateBean()

                // An existing entry is found by its compositionPath; with no match a new
                // TemplateItem is used, so each editor directory keeps one entry.
                var templateItemS = AllTemplateBean.TemplateItem()

                val items = template.items
                if (items != null) {
                    items.find { item ->
                        jsonCachePath == item.compositionPath
                    }?.let {
                        templateItemS = it
                    }
                } else {
                    template.items = ArrayList()
                }

                templateItemS.type = currentType
                templateItemS.compositionPath = jsonCachePath
                templateItemS.duration = duration
                templateItemS.createTime = System.currentTimeMillis()

                if(isRefresh) {
                    templateItemS.fileSize = FileSizeUtils.getSize(mComposition.editorDirectory, 1).toLong()
                }

                // Only the first save names the draft, using the month, day, hour and minute of
                // that save.
                if (TextUtils.isEmpty(templateItemS.name)) {
                    val simpleDateFormat = SimpleDateFormat("MM-dd HH:mm")
                    val name = simpleDateFormat.format(Date())
                    templateItemS.name = name
                }
                //对于音频录制，记录其内容
                mComposition.getAudioRecorderInfo()?.let {
                    templateItemS.content = it.getContent()
                }

                if (TextUtils.isEmpty(templateItemS.thumbnailImg)) {
                    templateItemS.thumbnailImg = "${mComposition.editorDirectory}/thumbnail.jpg"
                }

                // 写入图片
                mBitmap?.let {
                    // A file is written only when a bitmap is passed; otherwise only the path is
                    // recorded.
                    val imageCachePath = templateItemS.thumbnailImg
                    FileUtil.saveBitmapAsPng(it, imageCachePath)
                }

                templateItemS.templateFolder = mComposition.editorDirectory

                // 移除旧的 templateItem
                template.items.remove(templateItemS)

                // 将新的 templateItem 添加到第一个位置
                template.items.add(0, templateItemS)

                // 保存到 ConfigStore
                ConfigStore.getInstance().put("templateAllItem", template)

                saveSuccessCallback?.let {
                    MainHandler.getInstance().postOnMain(it)
                }

                if (isRefresh) {
                    MainHandler.getInstance().postOnMain {
                        postRefreshDraftsEvent()
                    }
                }
            } catch (ex: Exception) {
                Logger.error("saveCache", ex.message)
            }
        }
    }

    private fun postRefreshDraftsEvent() {
        EventBus.getDefault().post(RefreshDrafts())
    }

    /**
     * Sets the baseline to the given object itself, with no copy; the stacks are untouched.
     */
    fun setCurrentComposition(composition: TemplateMediaAssetsComposition) {
        this.currentComposition = composition
    }

    /**
     * Does nothing for cover compositions or when there is no baseline; otherwise it passes the
     * baseline to composition.signChanged.
     */
    fun markChangedAgainstCurrent(composition: TemplateMediaAssetsComposition) {
        if (composition.isCover) return
        currentComposition?.let {
            composition.signChanged(it)
        }
    }

    /**
     * Calls signChanged(null) first. Then, only when undoStack has entries and a baseline exists,
     * it calls signChanged again with the baseline's music of the same id. Music whose id is
     * absent from the baseline gets only the first call. The result is hasChanged after those
     * calls.
     */
    fun checkMusicChanged(attachedMusic: MediaAssetsComposition.AttachedMusic):Boolean {
        attachedMusic.signChanged(null)
        if (undoStack.size > 0)
            this.currentComposition?.let { currentComposition ->
            this.currentComposition?.let { _ ->
                currentComposition.attachedMusic.find {
                    it.id.equals(attachedMusic.id)
                }?.let {
                    attachedMusic.signChanged(it)
                }
            }
        }
        return attachedMusic.hasChanged()
    }

    /**
     * Works like checkMusicChanged, matching the effect by id among the baseline's effects.
     */
    fun checkEffectChanged(videoEffect: VideoEffects):Boolean {
        videoEffect.signChanged(null)
        if (undoStack.size > 0)
            this.currentComposition?.let { currentComposition ->
            this.currentComposition?.let { _ ->
                currentComposition.effects.find {
                    it.id.equals(videoEffect.id)
                }?.let {
                    videoEffect.signChanged(it)
                }
            }
        }
        return videoEffect.hasChanged()
    }
}
