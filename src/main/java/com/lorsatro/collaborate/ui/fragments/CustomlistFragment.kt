/*
 * Shows a subscribed action list as check boxes and question fields, and keeps the checks and
 * answers in Realm. onCreateView reads the list from the arguments and builds one check box per
 * sorted item and one answer field per non-empty question. onStart first makes sure a
 * CustomlistRecord exists, and only after that write reads the record back on the main thread to
 * set the boxes. Each box change launches its own write of that one item's check, while the save
 * button writes the answers, today's archive entry and the checked items into the
 * ActionlistRecord. customlistID, itemCheckBoxes and answerFields are shared by all these steps,
 * so onCreateView must fill them before any of the others runs.
 */
package com.lorsatro.collaborate.ui.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lorsatro.collaborate.R
import com.lorsatro.collaborate.data.ActionItem
import com.lorsatro.collaborate.data.ActionlistArchive
import com.lorsatro.collaborate.data.ActionlistRecord
import com.lorsatro.collaborate.data.Content
import com.lorsatro.collaborate.data.CustomlistRecord
import com.lorsatro.collaborate.realm
import com.lorsatro.collaborate.utilities.UserPreferences
import com.lorsatro.collaborate.utilities.UtilMethods
import com.lorsatro.collaborate.utilities.hideKeyboard
import com.lorsatro.collaborate.utilities.setBottomBorderBackground
import com.lorsatro.collaborate.utilities.setDarkTextColor
import com.lorsatro.collaborate.utilities.setGradientBackground
import io.realm.kotlin.MutableRealm
import io.realm.kotlin.ext.query
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Archive entries whose day is earlier than today minus this many days are deleted on the next
 * save of answers.
 */
private const val MAX_ARCHIVE_DAYS = 30
private const val CURRENT_DAY_INDEX = -1

/**
 * The checklist of a subscribed action list ("intent_actionlist"), kept on the device. Item N of
 * the sorted items is stored as CustomlistRecord.listItemNCK of the record whose ID is the list's
 * id, so the checks come back when the list is opened again. The answers to the list's questions
 * are saved in its ActionlistRecord, one archive entry per day for the last MAX_ARCHIVE_DAYS days.
 */
class CustomlistFragment : Fragment() {

    /**
     * The list from the arguments, or a new Content() when the bundle holds none.
     */
    private lateinit var actionlist: Content
    /**
     * The items in sorted order; index i here is itemCheckBoxes[i] and record field itemChecks[i],
     * so item 1 is the first sorted item.
     */
    private lateinit var items: List<ActionItem>
    /**
     * Cleared before it is filled in onCreateView, so a rebuilt view does not keep the boxes of
     * the old one.
     */
    private val itemCheckBoxes = mutableListOf<CheckBox>()
    /**
     * Slot i holds the field for question i+1, or null when that question is empty, so the slots
     * line up with answer1 to answer5 even when a middle question is missing.
     */
    private val answerFields = arrayOfNulls<EditText>(5)

    /**
     * False until the stored answers are put into the fields of this view, so a later start does
     * not overwrite what the member is typing.
     */
    private var answersShown = false

    /** The list's id, which is the ID of its CustomlistRecord and ActionlistRecord. */
    private lateinit var customlistID: String

    /** The record's check of items 1 to 18. */
    private val itemChecks = listOf(CustomlistRecord::listItem1CK, CustomlistRecord::listItem2CK, CustomlistRecord::listItem3CK,
        CustomlistRecord::listItem4CK, CustomlistRecord::listItem5CK, CustomlistRecord::listItem6CK, CustomlistRecord::listItem7CK,
        CustomlistRecord::listItem8CK, CustomlistRecord::listItem9CK, CustomlistRecord::listItem10CK, CustomlistRecord::listItem11CK,
        CustomlistRecord::listItem12CK, CustomlistRecord::listItem13CK, CustomlistRecord::listItem14CK, CustomlistRecord::listItem15CK,
        CustomlistRecord::listItem16CK, CustomlistRecord::listItem17CK, CustomlistRecord::listItem18CK)

    /**
     * Shortcuts read by the save function for that item number; onItemChecked passes only numbers
     * of boxes that were built.
     */
    private val item3CheckBox: CheckBox get() = itemCheckBoxes[2]
    private val item4CheckBox: CheckBox get() = itemCheckBoxes[3]
    private val item5CheckBox: CheckBox get() = itemCheckBoxes[4]
    private val item6CheckBox: CheckBox get() = itemCheckBoxes[5]
    private val item7CheckBox: CheckBox get() = itemCheckBoxes[6]
    private val item8CheckBox: CheckBox get() = itemCheckBoxes[7]
    private val item9CheckBox: CheckBox get() = itemCheckBoxes[8]

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // getParcelable with a class argument exists from API 33 (TIRAMISU); older versions use
        // the untyped call.
        actionlist = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requireArguments().getParcelable("intent_actionlist", Content::class.java) ?: Content()
        else
            requireArguments().getParcelable("intent_actionlist") ?: Content()
        customlistID = actionlist.id
        // Sorted by ActionItem's own ordering, so which record field a box uses follows that order
        // and not the order in the arguments.
        items = actionlist.items.sorted()

        val view = inflater.inflate(R.layout.fragment_customlist, container, false)
        val titleTextView = view.findViewById<TextView>(R.id.title)
        titleTextView.text = actionlist.title
        view.findViewById<TextView>(R.id.note).text = actionlist.shortDescr

        // One check box per item, in the items' order.
        itemCheckBoxes.clear()
        val itemsLayout = view.findViewById<LinearLayout>(R.id.items_layout)
        for (item in items) {
            val itemView = inflater.inflate(R.layout.list_item_customlist_item, itemsLayout, false)
            val checkBox = itemView.findViewById<CheckBox>(R.id.item_checkbox)
            checkBox.text = item.text
            val descrTextView = itemView.findViewById<TextView>(R.id.descr)
            // The description is shown only when the item is marked as having details and its text
            // is not empty; otherwise the layout's own visibility stays.
            if (item.hasDetails && item.descr.isNotEmpty()) {
                descrTextView.text = item.descr
                descrTextView.visibility = View.VISIBLE
            }
            itemCheckBoxes.add(checkBox)
            itemsLayout.addView(itemView)
        }

        // The list's questions 1 to 5, each with an answer field.
        answersShown = false
        val questionsLayout = view.findViewById<LinearLayout>(R.id.questions_layout)
        val questions = listOf(actionlist.question1, actionlist.question2, actionlist.question3,
            actionlist.question4, actionlist.question5)
        questions.forEachIndexed { index, question ->
            answerFields[index] = null
            // An empty question leaves its slot null and adds no view.
            if (question.isEmpty()) {
                return@forEachIndexed
            }
            val questionView = inflater.inflate(R.layout.list_item_journal_question, questionsLayout, false)
            questionView.findViewById<TextView>(R.id.question).text = question
            answerFields[index] = questionView.findViewById(R.id.answer)
            questionsLayout.addView(questionView)
        }
        // The questions heading and the save button appear only when at least one question has
        // text.
        val hasQuestions = answerFields.any { it != null }
        view.findViewById<View>(R.id.questions_title).visibility = if (hasQuestions) View.VISIBLE else View.GONE
        val saveButton = view.findViewById<Button>(R.id.save_button)
        saveButton.visibility = if (hasQuestions) View.VISIBLE else View.GONE
        saveButton.setOnClickListener { saveAnswers() }

        // When the "switch_app" preference is on, the dark styling is applied to the background,
        // the title bar and the title.
        if (UserPreferences.getBooleanPreference("switch_app")) {
            view.findViewById<View>(R.id.scroll_view).setGradientBackground()
            view.findViewById<View>(R.id.titlebar).setBottomBorderBackground()
            titleTextView.setDarkTextColor()
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Creates the list's record when there is none, then shows what is stored.
        lifecycleScope.launch { loadRecord() }
    }

    override fun onPause() {
        super.onPause()
        // Closes the soft keyboard when leaving, for example while an answer field still has
        // focus.
        hideKeyboard(requireActivity())
    }

    private suspend fun loadRecord() {
        // realm.write suspends until the transaction commits, so the record read in showRecord
        // already exists.
        realm.write {
            createRecordIfMissing(this)
        }
        // The views are set on the main thread.
        withContext(Dispatchers.Main) {
            showRecord()
        }
    }

    /**
     * Creates the list's CustomlistRecord when there is none yet. Runs inside realm.write.
     */
    private fun createRecordIfMissing(realmSession: MutableRealm) {
        // ID == $0 binds customlistID as a query argument instead of pasting it into the query
        // text.
        if (realmSession.query<CustomlistRecord>("ID == $0", customlistID).first().find() == null) {
            realmSession.copyToRealm(CustomlistRecord().apply {
                ID = customlistID
                name = actionlist.title
            })
        }
    }

    /**
     * Shows the stored checks, and the stored answers the first time, then listens for checks.
     */
    private fun showRecord() {
        // The coroutine from onStart can finish after the view is destroyed; with no view, the
        // boxes are left alone.
        if (view == null) {
            return
        }
        val record = realm.query<CustomlistRecord>("ID == $0", customlistID).first().find()
        itemCheckBoxes.forEachIndexed { index, checkBox ->
            checkBox.setOnCheckedChangeListener(null)
            // A box with no record, or past the 18th, shows unchecked; for example index 0 reads
            // listItem1CK.
            checkBox.isChecked = record != null && itemChecks.getOrNull(index)?.get(record) == true
            // The listener passes the 1-based item number; the save reads the box's state again
            // when it runs.
            checkBox.setOnCheckedChangeListener { _, _ -> onItemChecked(index + 1) }
        }
        if (!answersShown) {
            answersShown = true
            realm.query<ActionlistRecord>("ID == $0", customlistID).first().find()?.let { stored ->
                val answers = listOf(stored.answer1, stored.answer2, stored.answer3, stored.answer4, stored.answer5)
                // answers[i] goes to slot i; a null slot, from an empty question, skips its
                // answer.
                answerFields.forEachIndexed { index, field -> field?.setText(answers[index]) }
            }
        }
    }

    /**
     * Writes the check of item [number] (1-based) to the list's record.
     */
    private fun onItemChecked(number: Int) {
        // Each change launches a separate write transaction.
        lifecycleScope.launch {
            when (number) {
                // Items 3 to 9 go through their own save functions; any other number takes the
                // generic branch, for example 12 sets itemChecks[11], which is listItem12CK.
                3 -> saveItem3Check()
                4 -> saveItem4Check()
                5 -> saveItem5Check()
                6 -> saveItem6Check()
                7 -> saveItem7Check()
                8 -> saveItem8Check()
                9 -> saveItem9Check()
                // The other items the record keeps; a check of a later item is not stored.
                else -> itemChecks.getOrNull(number - 1)?.let { check ->
                    val isChecked = itemCheckBoxes[number - 1].isChecked
                    // With no record, the write changes nothing.
                    realm.write { query<CustomlistRecord>("ID == $0", customlistID).first().find()?.let { check.set(it, isChecked) } }
                }
            }
        }
    }

    /**
     * Stores the current state of box 3 in listItem3CK; with no record the write ends early and
     * changes nothing.
     */
    private suspend fun saveItem3Check() {
        realm.write {
            val customlistRecord = query<CustomlistRecord>("ID == $0", customlistID).first().find() ?: return@write
            customlistRecord.listItem3CK = item3CheckBox.isChecked
        }
    }

    private suspend fun saveItem4Check() {
        realm.write {
            val customlistRecord = query<CustomlistRecord>("ID == $0", customlistID).first().find() ?: return@write
            customlistRecord.listItem4CK = item4CheckBox.isChecked
        }
    }

    private suspend fun saveItem5Check() {
        realm.write {
            val customlistRecord = query<CustomlistRecord>("ID == $0", customlistID).first().find() ?: return@write
            customlistRecord.listItem5CK = item5CheckBox.isChecked
        }
    }

    private suspend fun saveItem6Check() {
        realm.write {
            val customlistRecord = query<CustomlistRecord>("ID == $0", customlistID).first().find() ?: return@write
            customlistRecord.listItem6CK = item6CheckBox.isChecked
        }
    }

    private suspend fun saveItem7Check() {
        realm.write {
            val customlistRecord = query<CustomlistRecord>("ID == $0", customlistID).first().find() ?: return@write
            customlistRecord.listItem7CK = item7CheckBox.isChecked
        }
    }

    private suspend fun saveItem8Check() {
        // Same as the other item saves, written with also instead of an early return.
        realm.write {
            query<CustomlistRecord>("ID == $0", customlistID).first().find()?.also { record ->
                record.listItem8CK = item8CheckBox.isChecked
            }
        }
    }

    private suspend fun saveItem9Check() {
        realm.write {
            query<CustomlistRecord>("ID == $0", customlistID).first().find()?.also { record ->
                record.listItem9CK = item9CheckBox.isChecked
            }
        }
    }

    private fun writeItem8Check(realmSession: MutableRealm) {
        val customlistRecord = realmSession.query<CustomlistRecord>("ID == $0", customlistID).first().find() ?: return
        customlistRecord.listItem8CK = item8CheckBox.isChecked
    }

    /**
     * Saves the answers in the list's ActionlistRecord and in today's archive entry, with the
     * items checked now. Entries older than MAX_ARCHIVE_DAYS days are removed.
     */
    private fun saveAnswers() {
        hideKeyboard(requireActivity())
        // A null slot becomes an empty answer, so answers always has five entries for answer1 to
        // answer5.
        val answers = answerFields.map { it?.text?.toString() ?: "" }
        // Texts of the checked items in sorted order; index i of items and of itemCheckBoxes is
        // the same item.
        val checkedItems = items.filterIndexed { index, _ -> itemCheckBoxes[index].isChecked }.map { it.text }
        // The time is taken once before the launch, so the record date, the entry date and today
        // all agree.
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        val today = LocalDate.now()
        lifecycleScope.launch {
            realm.write {
                // The first save creates the ActionlistRecord with the list's id.
                val record = query<ActionlistRecord>("ID == $0", customlistID).first().find()
                    ?: copyToRealm(ActionlistRecord().apply { ID = customlistID })
                record.title = actionlist.title
                record.descr = actionlist.descr
                record.date = now
                record.question1 = actionlist.question1
                record.question2 = actionlist.question2
                record.question3 = actionlist.question3
                record.question4 = actionlist.question4
                record.question5 = actionlist.question5
                record.answer1 = answers[0]
                record.answer2 = answers[1]
                record.answer3 = answers[2]
                record.answer4 = answers[3]
                record.answer5 = answers[4]

                // LocalDate.toString gives yyyy-MM-dd, so today's entry is found by the prefix of
                // its date, and a second save on the same day overwrites that entry instead of
                // adding another.
                val todayEntry = record.archive.firstOrNull { it.date.startsWith(today.toString()) }
                val entry = todayEntry ?: ActionlistArchive()
                entry.date = now
                entry.answer1 = answers[0]
                entry.answer2 = answers[1]
                entry.answer3 = answers[2]
                entry.answer4 = answers[3]
                entry.answer5 = answers[4]
                // Clearing before adding replaces the checked items instead of merging them with
                // an earlier save that day.
                entry.items.clear()
                entry.items.addAll(checkedItems)
                if (todayEntry == null) {
                    record.archive.add(entry)
                }
                // Dates are "yyyy-MM-dd HH:mm", so they compare as text.
                val oldestDay = today.minusDays(MAX_ARCHIVE_DAYS.toLong()).toString()
                // filter copies the matching entries into a new list first, so deleting does not
                // change the list being walked.
                record.archive.filter { it.date.take(10) < oldestDay }.forEach { delete(it) }
            }
            // Back on the main thread once the write has committed.
            UtilMethods.showToast(requireContext(), getString(R.string.customlist_answers_saved_msg))
        }
    }

    companion object {

        /**
         * The bundle holds "intent_actionlist", the subscribed list (Content).
         */
        fun newInstance(bundle: Bundle): CustomlistFragment {
            // The list travels in the arguments, which the fragment keeps when the system
            // recreates it.
            val fragment = CustomlistFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
