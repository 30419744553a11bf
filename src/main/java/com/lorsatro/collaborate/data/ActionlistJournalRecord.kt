/*
 * Plain holder of fourteen mutable strings, including five numbered questions paired with five
 * numbered answers, all starting empty.
 */
package com.lorsatro.collaborate.data

class ActionlistJournalRecord
{
	var name = ""
	var date = ""
	var descr = ""
	var imageUrl = ""
	var question1 = ""
	var question2 = ""
	var question3 = ""
	var question4 = ""
	var question5 = ""
	var answer1 = ""
	var answer2 = ""
	var answer3 = ""
	var answer4 = ""
	var answer5 = ""

}
