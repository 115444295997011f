/*
 * Generates melody notes and chord names for a melody and harmony of a set length, both built from
 * text patterns. setup must run first: it builds the Scale, a primary and a second
 * MelodyLine/HarmonyLine pair, and copies jump limits, tone weights and range bounds from
 * MainActivity's static settings. generateNoteName, generateChord and pickChordName each change
 * one slot, write the same name into both pairs, then rerun update and linkTo on both. Note choice
 * runs from nextNote to a routine for the difficulty, then to one of the pick* methods, which
 * collect scale notes near the slot's neighbors into a weighted candidate list and draw one at
 * random. The range fields are static and shared by every instance, and each note drawn by the
 * difficulty routines feeds the averagePitch running average.
 */
package com.minevan.melodyengineerlite;

import android.content.Context;

import java.util.ArrayList;
import java.util.Random;

public class MelodyGenerator {
	
	/**
	 * Number of draws generateNoteName and pickChordName make while looking for a value that
	 * differs from the slot's current one.
	 */
	int maxRetries = 5;
	/**
	 * Set only by copyNotesToActivity, from a cast of context.
	 */
	MainActivity activity;
	public Context context;
	
	/**
	 * The second pair is built from the "2" patterns in setup. The note pickers read kind, units,
	 * special, chord, chordHints and the neighbor notes from secondMelodyLine, while their
	 * sourceName fallback reads melodyLine. Every edit writes the same name into both pairs.
	 */
	MelodyLine secondMelodyLine;
	HarmonyLine secondHarmonyLine;
	
	/**
	 * Stays "-" until setup sets it to the first chord name from buildScaleChordNames, such as the
	 * tonic triad name. buildChordVariant returns it unchanged for slot 0 and derives its base
	 * chord from it.
	 */
	String rootNote = "-";
	int barCount = 4;

	/**
	 * Semitone limits: 12 and 9 until setup copies MainActivity's advanced and expert jump
	 * settings. The Low pair serves the ADVANCED routine and the fixed limits of the BASIC
	 * pickers. The High pair serves EXPERT.
	 */
	int stepLimitLow = 12;
	int leapLimitLow = 9;
	int stepLimitHigh = 12;
	int leapLimitHigh = 9;

	/**
	 * Number of copies each chord tone gets in a candidate list. The first three are used by
	 * pickBasicChordTone (BASIC) and the alt three by pickChordTone (ADVANCED). A weight of 0
	 * leaves that tone out. setup overwrites all six from MainActivity.
	 */
	int rootWeight = 1;
	int thirdWeight = 2;
	int fifthWeight = 1;
	int altRootWeight = 1;
	int altThirdWeight = 2;
	int altFifthWeight = 1;

	/**
	 * Shared by every generator. The defaults 0..1000 accept any MIDI pitch. setup replaces all
	 * four when MainActivity.limitMelodyRange is set, and octaveSize is derived from centerNote
	 * only at that point, so the defaults 72 and 5 are independent.
	 */
	static int maxRange = 1000;
	static int minRange = 0;
	static int centerNote = 72;
	static int octaveSize = 5;
	
	/**
	 * When true, the candidate loops skip scale notes outside minRange..maxRange, and pickRootNote
	 * and pickWeightedRoot search the static octaveSize octave instead of octave 5.
	 */
	boolean strictRange = false;

	/**
	 * Running totals behind averagePitch; nothing here resets them.
	 */
	int noteCounter = 0;
	/**
	 * The starting 60 is only visible before the first draw. After that the value is the integer
	 * mean of every pitch drawn.
	 */
	int averagePitch = 60;
	int totalPitch = 0;
	
	/**
	 * Compared by exact, case-sensitive equality with "BASIC", "ADVANCED" and "EXPERT". Any other
	 * value makes nextNote return an unprocessed Note("-"), and makes generateChord skip
	 * buildChordVariant.
	 */
	String difficulty;
	
	/**
	 * All three stay null until setup, so every generation method needs setup to have run first.
	 */
	Scale scale;
	MelodyLine melodyLine;
	HarmonyLine harmonyLine;
	
	/**
	 * Only stores its arguments. Scale, lines and limits come from setup.
	 */
	public MelodyGenerator(Context context, String difficulty) {
		this.context = context;
		this.difficulty = difficulty;
	}
	
	/**
	 * Copies the generated values from secondMelodyLine into MainActivity's static noteRows, row
	 * by row, with the note's kind stored as passOrder. The loop runs over noteRows' size. If
	 * secondMelodyLine has fewer notes, the failing get ends the copy through the empty catch, and
	 * later rows keep their old values.
	 */
	void copyNotesToActivity(){

		MelodyNoteView playedNote;

		try{
			// If context is not a MainActivity, the cast throws before any row is touched, and the
			// catch ends the method.
			activity = ((MainActivity)this.context);

			for(int i=0; i<MainActivity.noteRows.size(); i++){
				playedNote = MainActivity.noteRows.get(i);
				playedNote.valueH = secondMelodyLine.notes.get(i).valueH;
				playedNote.valueI = secondMelodyLine.notes.get(i).valueI;
				playedNote.valueJ = secondMelodyLine.notes.get(i).valueJ;
				playedNote.passOrder = secondMelodyLine.notes.get(i).kind;
			}

		}catch(Exception e){}
		
	}
	
	/**
	 * Picks an octave for a note lying between two neighbors. "*", "-" and "P" mark neighbors with
	 * no pitch. One pitched neighbor gives its octave, two give their average, and a null neighbor
	 * throws into the catch, which returns 5. Example: left "*" and right G3 gives 3.
	 */
	int neighborOctave(Note leftNote, Note rightNote){

		int octave = 5;

		String symbols = "*-P";

		try{

			// both neighbors being symbols keeps the default octave
			if(symbols.contains(leftNote.name) && !symbols.contains(rightNote.name)){
				octave = rightNote.octave;
			}
			else if(!symbols.contains(leftNote.name) && symbols.contains(rightNote.name)){
				octave = leftNote.octave;
			}
			else if(!symbols.contains(leftNote.name) && !symbols.contains(rightNote.name)){
				// Integer division rounds down: octaves 4 and 5 give 4, and 4 and 6 give 5.
				octave = (leftNote.octave + rightNote.octave)/2;
			}

		}catch(Exception e){}

		return octave;
	}

	/**
	 * Returns a value in minValue..maxValue, both ends included, because nextInt(n) yields 0..n-1.
	 * Example: (1,100) gives 1..100. If maxValue is below minValue, nextInt gets a bound of zero
	 * or less and throws, and minValue is returned. A new Random is made on every call.
	 */
	int randomInRange(int minValue, int maxValue){
		
		int result = minValue;

		try{
			Random rnd = new Random();
			result = minValue + rnd.nextInt(maxValue+1-minValue);
		}catch(Exception e){}
		
		return result;
	}

	/**
	 * Chooses a chord name for harmony slot index. Slot 0 is always the tonic rootNote. Otherwise
	 * the scale name fixes a base chord, chordName, and a semitone distance halfTones. The current
	 * chord's position relative to that base then drives a weighted random offset. In advanced
	 * mode the result may be replaced again, depending on majorMinor and the number of '*'
	 * characters in the second harmony pattern. Any exception returns a Chord from the name
	 * reached so far.
	 */
	Chord buildChordVariant(int index, boolean advanced, boolean majorMinor){

		Chord result = new Chord("-");
		String chordName = "-";
		String resultName = "-";
		// This lookup sits outside the try, so an index beyond the harmony line throws to the
		// caller instead of being caught.
		Chord chord = harmonyLine.chords.get(index);
		int halfTones = 0;

		try{

			if(index == 0){
				return(new Chord(rootNote));
			}

			// The checks run top to bottom and the first match wins. Because most use contains,
			// "Ukrainian Dorian" takes the Dorian branch, and both Neapolitan scales take the
			// Neapolitan branch. Names matched by none of them, such as "Minor", "Blues" or
			// "Harmonics", reach the final else. Example: if rootNote "C" parses as a MAJOR chord
			// on C, Mixolydian gives chordName "F" and halfTones 7.
			if(scale.scaleName.equals("Major")){
				chordName = rootNote;
				halfTones = 0; 
			}

			else if(scale.scaleName.contains("Mixolydian")){
				chordName = buildChordName(rootNote, 5);
				halfTones = 7; 
			}

			else if(scale.scaleName.contains("Lydian")){
				chordName = buildChordName(rootNote, 7);
				halfTones = 5; 
			}

			else if(scale.scaleName.contains("Dorian")){
				chordName = buildChordName(rootNote, 10);
				halfTones = 2; 
			}

			else if(scale.scaleName.contains("Phrygian")){
				chordName = buildChordName(rootNote, 8);
				halfTones = 4; 
			}

			else if(scale.scaleName.contains("Aeolian")){
				chordName = buildChordName(rootNote, 3);
				halfTones = 9; 
			}

			else if(scale.scaleName.contains("Locrian")){
				chordName = buildChordName(rootNote, 1);
				halfTones = 11; 
			}

			else if(scale.scaleName.contains("Pelog barang")){
				chordName = buildChordName(rootNote, 10);
				halfTones = 2; 
			}

			else if(scale.scaleName.equals("Persian")){
				chordName = buildChordName(rootNote, 8);
				halfTones = 4; 
			}

			else if(scale.scaleName.contains("Neapolitan")){
				chordName = buildChordName(rootNote, 8);
				halfTones = 4; 
			}

			else if(scale.scaleName.equals("Istrian")){
				chordName = buildChordName(rootNote, 8);
				halfTones = 4; 
			}

			else if(scale.scaleName.equals("Iwato")){
				chordName = buildChordName(rootNote, 7);
				halfTones = 4; 
			}

			else if(scale.scaleName.equals("Insen")){
				chordName = buildChordName(rootNote, 7);
				halfTones = 4; 
			}

			else if(scale.scaleName.equals("In")){
				chordName = buildChordName(rootNote, 7);
				halfTones = 4; 
			}

			else if(scale.scaleName.contains("Hirajoshi")){
				chordName = buildChordName(rootNote, 10);
				halfTones = 2; 
			}

			else if(scale.scaleName.contains("Yo")){
				chordName = buildChordName(rootNote, 10);
				halfTones = 2; 
			}

			else if(scale.scaleName.contains("Hungarian minor")){
				chordName = buildChordName(rootNote, 3);
				halfTones = 9; 
			}

			else if(scale.scaleName.contains("Flamenco")){
				chordName = buildChordName(rootNote, 8);
				halfTones = 4; 
			}

			else if(scale.scaleName.contains("Algerian")){
				chordName = buildChordName(rootNote, 3);
				halfTones = 9; 
			}

			else if(scale.scaleName.contains("Enigmatic")){
				chordName = buildChordName(rootNote, 1);
				halfTones = 11; 
			}

			else if(scale.scaleName.contains("Half diminished")){
				chordName = buildChordName(rootNote, 3);
				halfTones = 9; 
			}

			else if(scale.scaleName.contains("Tritone")){
				chordName = buildChordName(rootNote, 8);
				halfTones = 4; 
			}

			else if(scale.scaleName.contains("Prometheus")){
				chordName = buildChordName(rootNote, 7);
				halfTones = 5; 
			}

			else if(scale.scaleName.contains("Ukrainian Dorian")){
				chordName = buildChordName(rootNote, 10);
				halfTones = 2; 
			}

			else if(scale.scaleName.equals("Pelog")){
				chordName = buildChordName(rootNote, 8);
				halfTones = 4; 
			}

			else if(scale.scaleName.equals("Pelog bem")){
				chordName = buildChordName(rootNote, 8);
				halfTones = 4; 
			}

			else if(scale.scaleName.contains("Slendro")){
				chordName = buildChordName(rootNote, 10);
				halfTones = 2; 
			}

			else if(scale.scaleName.contains("Bebop Major")){
				chordName = buildChordName(rootNote, 12);
				halfTones = 0; 
			}

			else if(scale.scaleName.contains("Bebop Dominant")){
				chordName = buildChordName(rootNote, 5);
				halfTones = 7; 
			}

			else if(scale.scaleName.contains("Acoustic")){
				chordName = buildChordName(rootNote, 7);
				halfTones = 5; 
			}

			else{
				// The fallback looks only for an "m" in rootNote. Example: a minor tonic "Am"
				// takes offset 3, giving "C" with halfTones 9. A plain "C" takes offset 12, giving
				// "C" again with halfTones 0.
				if(rootNote.contains("m")){
					chordName = buildChordName(rootNote, 3);
					halfTones = 9; 
				}else{
					chordName = buildChordName(rootNote, 12);
					halfTones = 0; 
				}
			}

			// halfTones plus the offset used to build chordName always totals 12 (0 for Major, 11
			// for Iwato, Insen and In, whose rootNote is a semitone above the root), so
			// halfTones leads from chordName back to the scale root. currentTone is the current
			// chord's root measured from chordName, mod 12. For example, in Aeolian chordName is
			// three semitones up and halfTones is 9, so a chord whose root interval is 0 gives
			// currentTone 9. A null root leaves currentTone at 0.
			int currentTone = 0;

			if(secondHarmonyLine.chords.get(index).root != null){
				currentTone = (halfTones + secondHarmonyLine.chords.get(index).root.intervalFrom(scale.rootNote))%12;
			}

			// Each block below draws an offset from chordName, and buildChordName gives the
			// offset's chord the suffix that chordName's quality calls for. The blocks are
			// separate ifs, but currentTone holds one value, so at most one runs. A currentTone of
			// 1, 3, 6, 8 or 10 matches none, and resultName stays "-". For 0 the odds are: offset
			// 7 at 25%, 5 at 25%, 2 at 10%, 4 at 5%, 9 at 20% and 0 at 15%.
			if(currentTone == 0){

				int a = randomInRange(1,100);

				if(a <= 25){

					resultName = buildChordName(chordName, 7);
				}

				else if(a <= 50){

					resultName = buildChordName(chordName, 5);
				}

				else if(a <= 60){

					resultName = buildChordName(chordName, 2);
				}

				else if(a <= 65){

					resultName = buildChordName(chordName, 4);
				}

				else if(a <= 85){

					resultName = buildChordName(chordName, 9);
				}

				else{
					resultName = buildChordName(chordName, 0);
				}
			}

			// Odds: offset 7 at 30%, 5 at 30%, 9 at 20% and 0 at 20%.
			if(currentTone == 2){

				int a = randomInRange(1,100);

				if(a <= 30){

					resultName = buildChordName(chordName, 7);
				}

				else if(a <= 60){

					resultName = buildChordName(chordName, 5);
				}

				else if(a <= 80){

					resultName = buildChordName(chordName, 9);
				}

				else{
					resultName = buildChordName(chordName, 0);
				}
			}

			// Uses a 1..5 draw: offset 9 for 1 or 2 (40%), 5 for 3 or 4 (40%), and 7 for 5 (20%).
			if(currentTone == 4){

				int a = randomInRange(1,5);

				if(a == 1 || a == 2){

					resultName = buildChordName(chordName, 9);
				}

				else if(a == 3 || a == 4){

					resultName = buildChordName(chordName, 5);
				}

				else if(a == 5){

					resultName = buildChordName(chordName, 7);
				}
			}

			// Odds: offset 7 at 40%, 0 at 50%, 9 at 5% and 2 at 5%.
			if(currentTone == 5){

				int a = randomInRange(1,100);

				if(a <= 40){

					resultName = buildChordName(chordName, 7);
				}

				else if(a <= 90){

					resultName = buildChordName(chordName, 0);
				}

				else if(a <= 95){

					resultName = buildChordName(chordName, 9);
				}

				else{
					resultName = buildChordName(chordName, 2);
				}
			}

			// Odds: offset 0 at 35%, 9 at 35%, 2 at 5% and 5 at 25%.
			if(currentTone == 7){

				int a = randomInRange(1,100);

				if(a <= 35){

					resultName = buildChordName(chordName, 0);
				}

				else if(a <= 70){

					resultName = buildChordName(chordName, 9);
				}

				else if(a <= 75){

					resultName = buildChordName(chordName, 2);
				}

				else{
					resultName = buildChordName(chordName, 5);
				}
			}

			// Odds: offset 2 at 20%, 5 at 30%, 7 at 30% and 0 at 20%.
			if(currentTone == 9){

				int a = randomInRange(1,100);

				if(a <= 20){

					resultName = buildChordName(chordName, 2);
				}

				else if(a <= 50){

					resultName = buildChordName(chordName, 5);
				}

				else if(a <= 80){

					resultName = buildChordName(chordName, 7);
				}

				else{
					resultName = buildChordName(chordName, 0);
				}
			}

			// Odds: offset 0 at 70% and 4 at 30%.
			if(currentTone == 11){

				int a = randomInRange(1,100);

				if(a <= 70){

					resultName = buildChordName(chordName, 0);
				}

				else{
					resultName = buildChordName(chordName, 4);
				}
			}

			// BASIC stops here with the currentTone choice, or "-" if no block matched.
			if(!advanced){

				result = new Chord(resultName);

				return(result);
			}

			else{

				int doubleStar = 0;
				int singleStar = 0;

				String pattern = secondHarmonyLine.pattern;
				// Counts '*' characters by comparing lengths before and after removing them.
				// Example: "x**x" has length 4, and 2 without stars, so count is 2. Only counts of
				// exactly 1 or 2 set a flag. Zero or three or more leave both flags at 0, and the
				// currentTone choice is then kept.
				int count = pattern.length() - pattern.replace("*", "").length();

				if(count == 1){
					singleStar = 1;
				}

				if(count == 2){
					doubleStar = 1;
				}

				// generateChord sets majorMinor with a roughly even draw, so about half the
				// advanced calls take this branch and half take the else branch.
				if(majorMinor){

					// halfTones 0 means chordName already is the scale root chord, as in Major or
					// in the major fallback.
					if(halfTones == 0){

						// Two stars replace the choice with offset 5 for a draw of 1 and offset 7
						// for 2 or 3, giving odds of one third and two thirds.
						if(doubleStar != 0){

							int a = randomInRange(1,3);

							if(a == 1){

								resultName = buildChordName(chordName, 5);
							}

							else{
								resultName = buildChordName(chordName, 7);
							}
						}

						// a single star keeps the scale's base chord
						if(singleStar != 0){

							result = new Chord(chordName);
						}

						else{

							result = new Chord(resultName);
						}
					}

					else{

						// A single star uses halfTones itself as the offset, which leads from
						// chordName back to the scale root. Example: with chordName "C" as MAJOR
						// and halfTones 9, buildChordName gives "Am".
						if(singleStar != 0){

							resultName = buildChordName(chordName, halfTones);
						}


						// The two-star blocks below depend on halfTones. Each draws 1..3, so an
						// outcome listed for one value has 1/3 odds, and the else outcome has 2/3.
						// With no stars, or a halfTones value without a block, resultName keeps
						// the currentTone choice.
						if(halfTones == 2 && doubleStar != 0){

							int a = randomInRange(1,3);

							if(a == 1){

								resultName = buildChordName(chordName, 4);
							}

							else{
								resultName = buildChordName(chordName, 0);
							}
						}

						if(halfTones == 4 && doubleStar != 0){

							int a = randomInRange(1,3);

							if(a == 1){

								resultName = buildChordName(chordName, 2);
							}

							else{
								resultName = buildChordName(chordName, 5);
							}
						}

						if(halfTones == 5 && doubleStar != 0){

							int a = randomInRange(1,3);

							if(a == 1){

								resultName = buildChordName(chordName, 4);
							}

							else{
								resultName = buildChordName(chordName, 7);
							}
						}

						if(halfTones == 7 && doubleStar != 0){

							int a = randomInRange(1,3);

							if(a == 1){

								resultName = buildChordName(chordName, 9);
							}

							else{
								resultName = buildChordName(chordName, 5);
							}
						}

						if(halfTones == 9 && doubleStar != 0){

							int a = randomInRange(1,3);

							if(a == 1){

								resultName = buildChordName(chordName, 4);
							}

							else if(a == 2){

								// Removes every "m" from the offset-4 chord name, so "Em" becomes
								// "E". This gives the chord a third of the time.
								resultName = buildChordName(chordName, 4).replace("m", "");
							}

							else{
								resultName = buildChordName(chordName, 7);
							}
						}

						// The first two outcomes are the same, so offset 0 has 2/3 odds and offset
						// 9 has 1/3.
						if(halfTones == 11 && doubleStar != 0){

							int a = randomInRange(1,3);

							if(a == 1){

								resultName = buildChordName(chordName, 0);
							}
							else if(a == 2){

								resultName = buildChordName(chordName, 0);
							}

							else{
								resultName = buildChordName(chordName, 9);
							}
						}

						result = new Chord(resultName);

					}

				}

				else{

					// Without majorMinor only halfTones 0 reacts to two stars: offsets 0, 2 and 5
					// at 1/3 each. A single star gives offset 5 (1/3) or 7 (2/3). The blocks after
					// this use only the single star.
					if(halfTones == 0){

						if(doubleStar != 0){

							int a = randomInRange(1,3);

							if(a == 1){
								resultName = buildChordName(chordName, 0);
							}

							else if(a == 2){
								resultName = buildChordName(chordName, 2);
							}

							else {
								resultName = buildChordName(chordName, 5);
							}
						}

						if(singleStar != 0){

							int a = randomInRange(1,3);

							if(a == 1){
								resultName = buildChordName(chordName, 5);
							}

							else{
								resultName = buildChordName(chordName, 7);
							}
						}
					}

					// Draws 1..7: offset 7 for 1–3 (3/7), offset 4 for 4–6 (3/7), and offset 4
					// with every "m" removed for 7 (1/7).
					if(halfTones == 9 && singleStar != 0){

						int a = randomInRange(1,7);

						if(a == 1 || a == 2 || a == 3){
							resultName = buildChordName(chordName, 7);
						}

						else if(a == 4 || a == 5 || a == 6){
							resultName = buildChordName(chordName, 4);
						}

						else{
							resultName = buildChordName(chordName, 4).replace("m", "");
						}
					}

					if(halfTones == 5 && singleStar != 0){

						resultName = buildChordName(chordName, 7);
					}

					if(halfTones == 7 && singleStar != 0){

						resultName = buildChordName(chordName, 5);
					}

					if(halfTones == 2 && singleStar != 0){

						int a = randomInRange(1,2);

						if(a == 1){
							resultName = buildChordName(chordName, 0);
						}

						else{
							resultName = buildChordName(chordName, 4);
						}
					}

					if(halfTones == 4 && singleStar != 0){

						resultName = buildChordName(chordName, 5);
					}

					if(halfTones == 11 && singleStar != 0){

						resultName = buildChordName(chordName, 9);
					}

					result = new Chord(resultName);

				}

			}

		}catch(Exception e){
			// Returns whatever name had been built when the exception hit, which is "-" if it came
			// before any choice.
			result = new Chord(resultName);
		}

		return(result);
	}

	/**
	 * Picks a chord for slot index, stores its name in both harmony lines, then rebuilds and
	 * relinks both pairs so the melody notes see the new chord. randomInRange(1,100) < 50 is true
	 * for 1..49, so majorMinor is true 51% of the time. With a difficulty outside the three names,
	 * the Chord("-") name is written.
	 */
	Chord generateChord(int index){

		boolean majorMinor = false;

		if(randomInRange(1,100) < 50){
			majorMinor = false;
		}else{
			majorMinor = true;
		}

		Chord result = new Chord("-");

		if(difficulty.equals("BASIC")) //basic
		{
			result = buildChordVariant(index, false, majorMinor);
		}

		else if(difficulty.equals("ADVANCED") || difficulty.equals("EXPERT")) //advanced
		{
			result = buildChordVariant(index, true, majorMinor);
		}

		// Both harmony lines get the same name. The update and linkTo calls that follow repeat
		// setup's order for each pair.
		harmonyLine.chords.get(index).setChordName(result.chordName);
		secondHarmonyLine.chords.get(index).setChordName(result.chordName);

		melodyLine.update();
		harmonyLine.update();
		melodyLine.linkTo(harmonyLine);
		harmonyLine.linkTo(melodyLine);
		
		secondMelodyLine.update();
		secondHarmonyLine.update();
		secondMelodyLine.linkTo(secondHarmonyLine);
		secondHarmonyLine.linkTo(secondMelodyLine);
		
		return(result);
	}

	/**
	 * Draws up to maxRetries times for a name that differs from the note's current one; if every
	 * draw repeats it, the last draw is kept. Every draw counts toward averagePitch.
	 */
	String generateNoteName(int index){
		
		// Both pairs are linked before any draw, because the pickers read chord, chordHints and
		// neighbor notes from secondMelodyLine's notes.
		melodyLine.linkTo(harmonyLine);
		secondMelodyLine.linkTo(secondHarmonyLine);

		Note result = new Note("-");

		// The repeat check compares with melodyLine's current name, while the draws read
		// secondMelodyLine.
		Note currentNote = melodyLine.notes.get(index);

		for(int i=0; i<maxRetries; i++){

			result = nextNote(index);

			if(!result.name.equals(currentNote.name)) break;

		}		
		
		// The name is written into both melody lines, and both pairs are then updated and relinked
		// in setup's order.
		melodyLine.notes.get(index).setName(result.name);
		secondMelodyLine.notes.get(index).setName(result.name);
		
		melodyLine.update();
		harmonyLine.update();
		melodyLine.linkTo(harmonyLine);
		harmonyLine.linkTo(melodyLine);
		
		secondMelodyLine.update();
		secondHarmonyLine.update();
		secondMelodyLine.linkTo(secondHarmonyLine);
		secondHarmonyLine.linkTo(secondMelodyLine);
		
		return(result.name);
	}

	/**
	 * Chooses the ADVANCED picker from the slot's rhythm data. Slot 0 uses pickRootNote. Kinds 8,
	 * 4 and 2 use pickChordTone with the step limit, and rests use it with the leap limit. A
	 * single-unit kind-0 note that is last, or followed by a note whose kind is above 0, uses
	 * pickApproachNote with the step limit. Other kind-0 notes use pickNearNote with the leap
	 * limit.
	 */
	Note nextNoteAdvanced(int index){

		Note result = new Note("-");

		int limit = 0;
		int kind = secondMelodyLine.notes.get(index).kind;

		//First note => chord tone in the start octave:
		if(index == 0){

			result = pickRootNote(index);
		}

		//Next notes:
		else{

			if(kind == 8 || kind == 4 || kind == 2){
				limit = stepLimitLow;
				result = pickChordTone(index, false, limit);
			}

			else{

				//If current is not a rest:
				if(!secondMelodyLine.notes.get(index).special){

					// A non-rest note of any kind besides 0, 2, 4 and 8 gets no picker and leaves
					// Note("-"), and that note still enters the pitch totals below.
					if(kind == 0){

						//If current is a simple note:
						if(secondMelodyLine.notes.get(index).units == 1){


							//If current is the last note or next is not weak:
							if(index == secondMelodyLine.notes.size()-1 || secondMelodyLine.notes.get(index+1).kind > 0){
								// The || check reads index+1 only when index is not the last slot,
								// so the lookup cannot run past the end.
								limit = stepLimitLow;
								result = pickApproachNote(index, false, limit);
							}

							//If next is weak and current is not the last note:
							else{
								limit = leapLimitLow;
								result = pickNearNote(index, false, limit);
							}

						}

						//If current is a double note:
						else{
							limit = leapLimitLow;
							result = pickNearNote(index, false, limit);
						}

					}

				}

				//Current is a rest:
				else{
					limit = leapLimitLow;
					result = pickChordTone(index, false, limit);
				}

			}
		}

		// Integer running average over every note drawn, retries included: pitches 60 and 45
		// give 52.
		noteCounter++;
		totalPitch += result.midiNumber();
		averagePitch = totalPitch/noteCounter;

		return(result);
	}

	/**
	 * BASIC picker choice. Slot 0 uses pickFirstNote. Kinds 8, 4 and 2, and rests, use
	 * pickBasicChordTone. Single-unit kind-0 notes use pickSimpleNote, and longer kind-0 notes use
	 * pickStepwiseNote. Every BASIC picker uses a fixed limit and ignores strictRange.
	 */
	Note nextNoteBasic(int index){

		Note result = new Note("-");

		int kind = secondMelodyLine.notes.get(index).kind;

		//First note => chord tone in the start octave:
		if(index == 0){

			result = pickFirstNote(index);
		}

		//Next notes:
		else{

			if(kind == 8 || kind == 4 || kind == 2 || secondMelodyLine.notes.get(index).special){
				result = pickBasicChordTone(index, false);
			}


			else if(kind == 0){

				//If current is a simple note:
				if(secondMelodyLine.notes.get(index).units == 1){

					// Both branches call pickSimpleNote, so the next note's kind does not change
					// the choice here.
					if(index != secondMelodyLine.notes.size()-1 && secondMelodyLine.notes.get(index+1).kind == 0){
						result = pickSimpleNote(index, false); 
					}
					else{
						result = pickSimpleNote(index, false); 
					}
				}
				//If current is a double note:
				else{
					result = pickStepwiseNote(index, false);
				}

			}
		}

		noteCounter++;
		totalPitch += result.midiNumber();
		averagePitch = totalPitch/noteCounter;

		return(result);
	}

	/**
	 * Same decision tree as nextNoteAdvanced, with the High limits and the EXPERT pickers.
	 * pickWeightedRoot replaces pickRootNote, pickScaleChordTone replaces pickChordTone,
	 * pickDoubledNote replaces pickApproachNote, and pickWideNote replaces pickNearNote.
	 */
	Note nextNoteExpert(int index){

		Note result = new Note("-");

		int limit = 0;
		int kind = secondMelodyLine.notes.get(index).kind;

		//First note => weighted root:
		if(index == 0){

			result = pickWeightedRoot(index);
		}

		//Next notes:
		else{

			if(kind == 8 || kind == 4 || kind == 2){
				limit = stepLimitHigh;
				result = pickScaleChordTone(index, false, limit);
			}

			else{

				//If current is not a rest:
				if(!secondMelodyLine.notes.get(index).special){

					if(kind == 0){

						//If current is a simple note:
						if(secondMelodyLine.notes.get(index).units == 1){

							//If current is the last note or next is not weak:
							if(index == secondMelodyLine.notes.size()-1 || secondMelodyLine.notes.get(index+1).kind > 0){
								limit = stepLimitHigh;
								result = pickDoubledNote(index, false, limit);
							}
							//If next is weak and current is not the last note:
							else{
								limit = leapLimitHigh;
								result = pickWideNote(index, false, limit);
							}

						}

						//If current is a double note:
						else{
							limit = leapLimitHigh;
							result = pickWideNote(index, false, limit);
						}

					}

				}

				//Current is a rest:
				else{
					limit = leapLimitHigh;
					result = pickScaleChordTone(index, false, limit);
				}

			}
		}

		noteCounter++;
		totalPitch += result.midiNumber();
		averagePitch = totalPitch/noteCounter;

		return(result);
	}

	/**
	 * With a difficulty outside the three names, the plain Note("-") is returned and the pitch
	 * totals are not touched.
	 */
	Note nextNote(int index){

		Note result = new Note("-");

		if(difficulty.equals("BASIC")) result = nextNoteBasic(index);

		else if(difficulty.equals("ADVANCED")) result = nextNoteAdvanced(index);

		else if(difficulty.equals("EXPERT")) result = nextNoteExpert(index);

		return(result);
	}

	/**
	 * Lists the chord names that belong to the current scale, built by transposing the scale root.
	 * Entry 0 is the tonic chord, which setup stores as rootNote and the pickers assign when a
	 * note has no chord. Each branch leaves its last name in note, which is appended after the
	 * chain. Scale names not listed here, including modes such as "Aeolian", get the major set
	 * from the final else.
	 */
	ArrayList<String> buildScaleChordNames(){ 

		ArrayList<String> scaleChordNames = new ArrayList<String>();
		Scale currentScale = scale;
		String note = "-";

		String scaleName = currentScale.scaleName;
		// This local shadows the rootNote field. It holds the scale's pitch name, such as "C",
		// while the field holds a chord name.
		String rootNote = currentScale.rootNote;

		try{

			if(scaleName.equals("Major") || scaleName.equals("Major Pentatonic")){
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 2) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 4) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 5));
				scaleChordNames.add(transposeNoteName(rootNote, 7));
				note = transposeNoteName(rootNote, 9) + "m";
			}

			else if(scaleName.equals("Minor") || scaleName.equals("Minor Pentatonic") || scaleName.equals("Melodic Minor") || scaleName.equals("Melodic Minor Asc")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 3));
				scaleChordNames.add(transposeNoteName(rootNote, 5) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 8));
				note = transposeNoteName(rootNote, 10);
			}

			else if(scaleName.equals("Blues")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 3));
				scaleChordNames.add(transposeNoteName(rootNote, 5) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 8));
				note = transposeNoteName(rootNote, 10);
			}

			else if(scaleName.equals("Gypsy")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 2));
				scaleChordNames.add(transposeNoteName(rootNote, 3));
				scaleChordNames.add(transposeNoteName(rootNote, 6));
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 8));
				note = transposeNoteName(rootNote, 10);
			}

			else if(scaleName.equals("Chromatic")){
				// Chromatic yields 24 names: the minor and plain triad on each of the 12 pitch
				// classes.
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 1) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 2) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 3) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 4) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 5) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 6) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 8) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 9) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 10) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 11) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 1));
				scaleChordNames.add(transposeNoteName(rootNote, 2));
				scaleChordNames.add(transposeNoteName(rootNote, 3));
				scaleChordNames.add(transposeNoteName(rootNote, 4));
				scaleChordNames.add(transposeNoteName(rootNote, 5));
				scaleChordNames.add(transposeNoteName(rootNote, 6));
				scaleChordNames.add(transposeNoteName(rootNote, 7));
				scaleChordNames.add(transposeNoteName(rootNote, 8));
				scaleChordNames.add(transposeNoteName(rootNote, 9));
				scaleChordNames.add(transposeNoteName(rootNote, 10));
				note = transposeNoteName(rootNote, 11);
			}


			else if(scaleName.equals("Dorian")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 2) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 3));
				scaleChordNames.add(transposeNoteName(rootNote, 5));
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				note = transposeNoteName(rootNote, 10);
			}

			else if(scaleName.equals("Phrygian")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 1));
				scaleChordNames.add(transposeNoteName(rootNote, 3));
				scaleChordNames.add(transposeNoteName(rootNote, 5) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 8));
				note = transposeNoteName(rootNote, 10) + "m";
			}

			else if(scaleName.equals("Lydian")){
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 2));
				scaleChordNames.add(transposeNoteName(rootNote, 4) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 7));
				scaleChordNames.add(transposeNoteName(rootNote, 9) + "m");
				note = transposeNoteName(rootNote, 11) + "m";
			}

			else if(scaleName.equals("Mixolydian")){
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 2) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 5));
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 9) + "m");
				note = transposeNoteName(rootNote, 10);
			}

			else if(scaleName.equals("Locrian")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "dim");
				scaleChordNames.add(transposeNoteName(rootNote, 1));
				scaleChordNames.add(transposeNoteName(rootNote, 3) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 5) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 6));
				scaleChordNames.add(transposeNoteName(rootNote, 8));
				note = transposeNoteName(rootNote, 10) + "m";
			}

			else if(scaleName.equals("Harmonics")){
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 3));
				scaleChordNames.add(transposeNoteName(rootNote, 4) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 5));
				note = transposeNoteName(rootNote, 9) + "m";
			}

			else if(scaleName.equals("Persian")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "dim");
				scaleChordNames.add(transposeNoteName(rootNote, 1) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 4));
				scaleChordNames.add(transposeNoteName(rootNote, 5) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 6));
				note = transposeNoteName(rootNote, 8) + "m";
			}

			else if(scaleName.equals("Neapolitan Minor")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 1));
				scaleChordNames.add(transposeNoteName(rootNote, 3));
				scaleChordNames.add(transposeNoteName(rootNote, 5) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 7));
				scaleChordNames.add(transposeNoteName(rootNote, 8));
				note = transposeNoteName(rootNote, 11);
			}

			else if(scaleName.equals("Neapolitan Major")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 1));
				scaleChordNames.add(transposeNoteName(rootNote, 3));
				scaleChordNames.add(transposeNoteName(rootNote, 5));
				scaleChordNames.add(transposeNoteName(rootNote, 7));
				scaleChordNames.add(transposeNoteName(rootNote, 9) + "m");
				note = transposeNoteName(rootNote, 11);
			}

			else if(scaleName.equals("Istrian")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 1) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 3) + "m");
				note = transposeNoteName(rootNote, 4) + "m";
			}

			else if(scaleName.equals("Iwato")){
				scaleChordNames.add(transposeNoteName(rootNote, 1));
				scaleChordNames.add(transposeNoteName(rootNote, 6));
				note = transposeNoteName(rootNote, 9) + "m";
			}

			else if(scaleName.equals("Insen")){
				scaleChordNames.add(transposeNoteName(rootNote, 1));
				scaleChordNames.add(transposeNoteName(rootNote, 5));
				note = transposeNoteName(rootNote, 7) + "m";
			}

			else if(scaleName.equals("In")){
				scaleChordNames.add(transposeNoteName(rootNote, 1));
				scaleChordNames.add(transposeNoteName(rootNote, 5));
				note = transposeNoteName(rootNote, 9) + "m";
			}

			else if(scaleName.equals("Hirajoshi")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 3));
				note = transposeNoteName(rootNote, 8);
			}

			else if(scaleName.equals("Hungarian minor")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 2));
				scaleChordNames.add(transposeNoteName(rootNote, 3) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 7));
				scaleChordNames.add(transposeNoteName(rootNote, 8) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 8));
				scaleChordNames.add(transposeNoteName(rootNote, 11));
				note = transposeNoteName(rootNote, 11) + "m"; 
			}

			else if(scaleName.equals("Flamenco")){
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 1) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 4) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 5) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 7));
				scaleChordNames.add(transposeNoteName(rootNote, 8) + "m");
				note = transposeNoteName(rootNote, 8);
			}

			else if(scaleName.equals("Algerian")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 2));
				scaleChordNames.add(transposeNoteName(rootNote, 3) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 7));
				scaleChordNames.add(transposeNoteName(rootNote, 8) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 8));
				scaleChordNames.add(transposeNoteName(rootNote, 11));
				note = transposeNoteName(rootNote, 11) + "m"; 
			}

			else if(scaleName.equals("Enigmatic")){
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 1) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 4));
				scaleChordNames.add(transposeNoteName(rootNote, 6));
				scaleChordNames.add(transposeNoteName(rootNote, 8) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 8));
				note = transposeNoteName(rootNote, 10) + "m";
			}

			else if(scaleName.equals("Half diminished")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "dim");
				scaleChordNames.add(transposeNoteName(rootNote, 2) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 3) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 5) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 6));
				scaleChordNames.add(transposeNoteName(rootNote, 8));
				note = transposeNoteName(rootNote, 10) + "m";
			}

			else if(scaleName.equals("Tritone")){
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 1) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 4) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 6));
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				note = transposeNoteName(rootNote, 10) + "m";
			}

			else if(scaleName.equals("Prometheus")){
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 2));
				scaleChordNames.add(transposeNoteName(rootNote, 6));
				scaleChordNames.add(transposeNoteName(rootNote, 9) + "m");
				note = transposeNoteName(rootNote, 10);
			}

			else if(scaleName.equals("Ukrainian Dorian")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 2));
				scaleChordNames.add(transposeNoteName(rootNote, 3) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 6) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 9) + "m");
				note = transposeNoteName(rootNote, 10);
			}

			else if(scaleName.equals("MajorJ")){
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 2) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 3));
				scaleChordNames.add(transposeNoteName(rootNote, 4) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 5));
				scaleChordNames.add(transposeNoteName(rootNote, 7));
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 9) + "m");
				note = transposeNoteName(rootNote, 10);
			}

			else if(scaleName.equals("MinorJ")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 2) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 3));
				scaleChordNames.add(transposeNoteName(rootNote, 5));
				scaleChordNames.add(transposeNoteName(rootNote, 5) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 6));
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 8));
				scaleChordNames.add(transposeNoteName(rootNote, 10));
				note = transposeNoteName(rootNote, 10) + "m";
			}

			else if(scaleName.equals("Pelog")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 1));
				scaleChordNames.add(transposeNoteName(rootNote, 1) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 3));
				scaleChordNames.add(transposeNoteName(rootNote, 3) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 6));
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 8));
				note = transposeNoteName(rootNote, 10) + "m";
			}

			else if(scaleName.equals("Pelog bem")){
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 1));
				scaleChordNames.add(transposeNoteName(rootNote, 1) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 6));
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				note = transposeNoteName(rootNote, 8);
			}

			else if(scaleName.equals("Pelog barang")){
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 2));
				scaleChordNames.add(transposeNoteName(rootNote, 6) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 7));
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				note = transposeNoteName(rootNote, 9) + "m";
			}

			else if(scaleName.equals("Slendro")){
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 0) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 2) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 5));
				scaleChordNames.add(transposeNoteName(rootNote, 7));
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				note = transposeNoteName(rootNote, 9) + "m";
			}

			else if(scaleName.equals("Acoustic")){
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 2));
				scaleChordNames.add(transposeNoteName(rootNote, 4) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 6) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 6));
				scaleChordNames.add(transposeNoteName(rootNote, 7) + "m");
				note = transposeNoteName(rootNote, 9) + "m";
			}

			else{
				scaleChordNames.add(transposeNoteName(rootNote, 0));
				scaleChordNames.add(transposeNoteName(rootNote, 2) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 4) + "m");
				scaleChordNames.add(transposeNoteName(rootNote, 5));
				scaleChordNames.add(transposeNoteName(rootNote, 7));
				note = transposeNoteName(rootNote, 9) + "m";
			}

			// Every branch reaches this line with note set, so each list ends with that name.
			scaleChordNames.add(note);

		}catch(Exception e){}

		return(scaleChordNames);
	}

	/**
	 * Moves a sharp-spelled pitch name up by tones semitones. The table lists the 12 names twice,
	 * so a root near the top can wrap: "A#" (index 10) plus 5 reads index 15, "D#". A name not in
	 * the table leaves a at 0, so the result counts up from C. An index outside 0..23, from a
	 * negative tones or an overshoot like "B" plus 13, throws, and origin is returned unchanged.
	 */
	String transposeNoteName(String origin, int tones){

		int a = 0;
		String names[] = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B", "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
		String result = origin;

		try{

			// The break stops at the first match, so a always lies in 0..11.
			for(int i=0; i<12*2; i++)
			{
				try{
					if(names[i].equals(origin))
					{
						a = i; break;
					}
				}catch(Exception e) {return(origin);}
			}

			try{
				result = names[a+tones];
			}catch(Exception e){return(result);}

		}catch(Exception e){}

		return(result);
	}

	/**
	 * Names the chord built strong semitones above origin's root, with the suffix a diatonic triad
	 * on that degree gets under origin's quality. MAJOR: 0 or 12, 5 and 7 stay plain, 2, 4 and 9
	 * take "m", 11 takes "dim", and 1, 3, 8 and 10 stay plain. Example: a MAJOR origin on C with
	 * strong 9 gives "Am". MINOR and DIMINISHED have their own tables.
	 */
	String buildChordName(String origin, int strong)
	{
		Chord chord = new Chord(origin);

		String type = chord.quality;
		// secondChord is built from the root alone, so any suffix on origin is dropped before the
		// new one is added.
		String secondChord = transposeNoteName(chord.rootName, strong);

		if(type.contains("MAJOR"))
		{
			if(strong == 0 || strong == 12) return(secondChord);
			else if(strong == 2) return(secondChord + "m");
			else if(strong == 4) return(secondChord + "m");
			else if(strong == 5 || strong == 7) return(secondChord);
			else if(strong == 9) return(secondChord + "m");
			else if(strong == 11) return(secondChord + "dim");
			else if(strong == 1 || strong == 3 || strong == 8 || strong == 10) return(secondChord);
		}

		else if(type.contains("MINOR"))
		{
			if(strong == 0 || strong == 12) return(secondChord + "m");
			else if(strong == 2) return(secondChord + "dim");
			else if(strong == 3) return(secondChord);
			else if(strong == 5) return(secondChord + "m");
			else if(strong == 7) return(secondChord + "m");
			else if(strong == 8 || strong == 10) return(secondChord);
		}

		else if(type.contains("DIMINISHED"))
		{
			if(strong == 0 || strong == 12) return(secondChord + "dim");
			else if(strong == 1) return(secondChord);
			else if(strong == 3) return(secondChord + "m");
			else if(strong == 5) return(secondChord + "m");
			else if(strong == 6 || strong == 8) return(secondChord);
			else if(strong == 10) return(secondChord + "m");
		}

		// Offsets missing from a quality's table, such as 4 or 9 from a MINOR origin, and
		// qualities outside the three checked, return "-".
		return("-");
	}
	
	/**
	 * Rebuilds the scale's chord list on each call, and leaves the choice to the slot's Chord in
	 * secondHarmonyLine through pickFrom.
	 */
	Chord pickChord(int index){

		Chord result = new Chord("-"); 

		ArrayList<String> scaleChordNames = buildScaleChordNames();
		Chord chord = secondHarmonyLine.chords.get(index);
		result = chord.pickFrom(scaleChordNames);

		return(result);
	}

	/**
	 * Draws a scale chord for slot index, retrying to avoid the slot's current name. It then
	 * writes the name into both harmony lines and updates and relinks both pairs in setup's order.
	 */
	String pickChordName(int index){

		Chord result = new Chord("-"); 

			harmonyLine.linkTo(melodyLine);
			secondHarmonyLine.linkTo(secondMelodyLine);
			
			//get previous chord
			Chord previousChord;
			
			try{

			previousChord = harmonyLine.chords.get(index);
			
			// After maxRetries draws the last one is kept even if it repeats. An exception inside
			// the loop keeps the last completed draw, or Chord("-") if none finished.
			for(int i=0; i<maxRetries; i++){
				result = pickChord(index);
				if(!result.chordName.equals(previousChord.chordName)) break;
			}
			
			}catch(Exception e){}
			
			harmonyLine.chords.get(index).setChordName(result.chordName);
			secondHarmonyLine.chords.get(index).setChordName(result.chordName);
			
			melodyLine.update();
			harmonyLine.update();
			melodyLine.linkTo(harmonyLine);
			harmonyLine.linkTo(melodyLine);
			
			secondMelodyLine.update();
			secondHarmonyLine.update();
			secondMelodyLine.linkTo(secondHarmonyLine);
			secondHarmonyLine.linkTo(secondMelodyLine);
		

		return(result.chordName);
	}

	/**
	 * Builds all state for a new generation and must run before the other methods. The order
	 * matters. The scale comes first, because buildScaleChordNames reads it for rootNote. The
	 * second pair must exist before copyNotesToActivity reads it. The limits, weights and range
	 * are then read fresh from MainActivity's statics on each call.
	 */
	void setup(String midiMelodyPattern, 
			String harmonyPattern, 
			String scaleName, 
			String rootKey, 
			String midiMelodyPattern2, 
			String harmonyPattern2, 
			String harmonyLabels, 
			String harmonyLabels2, 
			int barCount, boolean wrap){

		// scale.notes is the pool every picker draws from, and scale.rootNote is the pitch name
		// behind all fallbacks.
		scale = new Scale(scaleName, rootKey);

		melodyLine = new MelodyLine(midiMelodyPattern, barCount);
		harmonyLine = new HarmonyLine(harmonyPattern, barCount);

		melodyLine.update();
		harmonyLine.update();
		melodyLine.linkTo(harmonyLine);
		harmonyLine.linkTo(melodyLine);

		secondMelodyLine = new MelodyLine(midiMelodyPattern2, barCount);
		secondHarmonyLine = new HarmonyLine(harmonyPattern2, barCount);

		secondMelodyLine.update();
		secondHarmonyLine.update();
		secondMelodyLine.linkTo(secondHarmonyLine);
		secondHarmonyLine.linkTo(secondMelodyLine);

		this.barCount = barCount;
		
		// Entry 0 is the tonic chord name, for example the root's plain or minor triad depending
		// on the scale branch.
		ArrayList<String> scaleChords = buildScaleChordNames();
		String chordName = scaleChords.get(0);
		rootNote = chordName;
		
		// The Low pair drives ADVANCED and the High pair drives EXPERT. The BASIC pickers also
		// read stepLimitLow and leapLimitLow.
		stepLimitLow = MainActivity.advancedMaxJump;
		leapLimitLow = MainActivity.advancedMaxPassingJump;
		stepLimitHigh = MainActivity.expertMaxJump;
		leapLimitHigh = MainActivity.expertMaxPassingJump;
		
		try{
			// copyNotesToActivity already catches everything itself, so this outer try changes
			// nothing.
			copyNotesToActivity();
		}catch(Exception e){}
		
		try{
		rootWeight = MainActivity.basicRootFactor;
		thirdWeight = MainActivity.basicThirdFactor;
		fifthWeight = MainActivity.basicFifthFactor;
		altRootWeight = MainActivity.advancedRootFactor;
		altThirdWeight = MainActivity.advancedThirdFactor;
		altFifthWeight = MainActivity.advancedFifthFactor;
		}catch(Exception e){}
		
		// Only the flag and these statics change here. The pickers read them on every draw.
		if(MainActivity.limitMelodyRange){
			strictRange = true;
			MelodyGenerator.minRange = MainActivity.melodyRangeMin;
			MelodyGenerator.maxRange = MainActivity.melodyRangeMax;
			MelodyGenerator.centerNote = MainActivity.melodyCenterNote;
			// Integer division, so centerNote 66 gives octaveSize 5. These four fields are
			// static: they are shared by every generator and keep their values after a later setup
			// clears strictRange. Fallback names built from octaveSize keep using them.
			MelodyGenerator.octaveSize = MelodyGenerator.centerNote/12;
		}
		else{
			strictRange = false;
		}

	}

	/**
	 * Compares note.midiNumber() with minRange..maxRange inclusive; the defaults are 0..1000. Any
	 * exception counts as in range.
	 */
	boolean isInRange(Note note){

		boolean result = true;
		
		try{

			if(note.midiNumber() >= MelodyGenerator.minRange && note.midiNumber() <= MelodyGenerator.maxRange){
				result = true;
			}
			else{
				result = false;
			}
		}catch(Exception e){}

		return(result);
	}

	/**
	 * Advanced and expert helper that collects every scale note within limit semitones of both
	 * neighbors, and of the range when strictRange is set. It draws one of them with equal odds.
	 * With no candidate it takes the right neighbor's name, and a name that is still a symbol
	 * becomes the scale root in the octaveSize octave.
	 */
	Note pickNearNote(int index, boolean compact, int softLimit){

		//Prepare vars:
		Note currentNote = secondMelodyLine.notes.get(index);
		Note result = new Note("-");
		int limit = softLimit;

		try{

			try{
				// Widens the limit when the neighbors are already at least limit apart. Example:
				// limit 9 with neighbors 9 semitones apart gives 13, so a note between them can
				// still qualify. A gap of 100 or more, or a null neighbor, leaves the limit as
				// given.
				if(Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) < 100 && Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) >= limit){
					limit = Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) + 4;
				}
			}catch(Exception e){}

			//No current chord?
			if(currentNote.chord == null){

				// A note with no chord gets the tonic chord, and the tonic is written into slot 0
				// of both harmony lines, whatever index this note has.
				currentNote.chord = new Chord(buildScaleChordNames().get(0));
				harmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);
				secondHarmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);

			}

			//Collect scale notes close enough to both neighbors:
			for(Note scaleNote : scale.notes){

				if((strictRange && isInRange(scaleNote)) || !strictRange){
					// A distance above 100 is not used as a pitch gap. The note is measured
					// instead against a Note built from melodyLine's sourceName at this index.
					int left = scaleNote.distanceTo(currentNote.leftNote);
							if(left > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								left = scaleNote.distanceTo(n);
							}
					int right = scaleNote.distanceTo(currentNote.rightNote);
							if(right > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								right = scaleNote.distanceTo(n);
							}

					// Both distances must fit the limit, so a candidate lies within limit of each
					// neighbor.
					if(Math.abs(left) <= limit && Math.abs(right) <= limit){

						if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){

							result.candidates.add(scaleNote);

						}
					}
				}
			}

			if(result.candidates.size() > 0){

				// randomInRange(1, size) minus 1 gives a 0-based index with equal odds per entry,
				// so repeated entries raise a note's odds.
				int a = randomInRange(1, result.candidates.size());
				result = result.candidates.get(a-1);

			}

			else {
				
				// The right neighbor's name is copied into the fresh result. A null neighbor
				// leaves result with its "-" name for the check below.
				Note n = currentNote.rightNote;
				
				if(n != null){
					
					result.setName(n.name);
					
				}
				
			}

			// A leftover "-", or a neighbor symbol "*" or "P", becomes the scale root in the
			// static octaveSize octave. Example: root "D" with octaveSize 5 gives "D5".
			if(result.name.equals("-") || result.name.equals("*") || result.name.equals("P")){
				result.setName(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));

				if(strictRange){
					result.setName(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));
				}
			}

		}catch(Exception e){}

		return(result);
	}

	/**
	 * BASIC helper for longer kind-0 notes. Within leapLimitLow of both neighbors, it keeps only
	 * scale notes that are not the root, third or fifth of the note's own chord, leaving passing
	 * tones. The limit is not widened, strictRange is ignored, and chordHints overrides are not
	 * read.
	 */
	Note pickStepwiseNote(int index, boolean compact){

		//Prepare vars:
		Note currentNote = secondMelodyLine.notes.get(index);
		Note result = new Note("-");
		int limit = leapLimitLow;

		try{

			//No current chord?
			if(currentNote.chord == null){

				currentNote.chord = new Chord(buildScaleChordNames().get(0));
				harmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);
				secondHarmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);

			}

			for(Note scaleNote : scale.notes){

					int left = scaleNote.distanceTo(currentNote.leftNote);
							if(left > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								left = scaleNote.distanceTo(n);
							}
					int right = scaleNote.distanceTo(currentNote.rightNote);
							if(right > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								right = scaleNote.distanceTo(n);
							}

					if(Math.abs(left) <= limit && Math.abs(right) <= limit){

						if(!scaleNote.pitchName.equals(currentNote.chord.rootTone()) && !scaleNote.pitchName.equals(currentNote.chord.thirdTone()) && !scaleNote.pitchName.equals(currentNote.chord.fifthTone())){

							if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){

								result.candidates.add(scaleNote);

							}
						}
					}
				
			}

			if(result.candidates.size() > 0){

				int a = randomInRange(1, result.candidates.size());
				result = result.candidates.get(a-1);

			}

			else {

				Note n = currentNote.rightNote;
				if(n != null){
					result.setName(n.name);
				}

			}

			if(result.name.equals("-") || result.name.equals("*") || result.name.equals("P")){
				// The BASIC fallback always uses octave 5 and ignores octaveSize.
				result.setName(scale.rootNote + "5");
			}

		}catch(Exception e){}

		return(result);
	}

	/**
	 * Same filter, widening and fallback as pickNearNote. EXPERT reaches it with leapLimitHigh for
	 * kind-0 notes followed by a weak note, and for longer kind-0 notes.
	 */
	Note pickWideNote(int index, boolean compact, int softLimit){

		//Prepare vars:
		Note currentNote = secondMelodyLine.notes.get(index);
		Note result = new Note("-");
		int limit = softLimit;

		try{

			try{
				if(Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) < 100 && Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) >= limit){
					limit = Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) + 4;
				}
			}catch(Exception e){}

			//No current chord?
			if(currentNote.chord == null){

				currentNote.chord = new Chord(buildScaleChordNames().get(0));
				harmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);
				secondHarmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);

			}

			//Collect scale notes close enough to both neighbors:
			for(Note scaleNote : scale.notes){

				if((strictRange && isInRange(scaleNote)) || !strictRange){
					int left = scaleNote.distanceTo(currentNote.leftNote);
							if(left > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								left = scaleNote.distanceTo(n);
							}
					int right = scaleNote.distanceTo(currentNote.rightNote);
							if(right > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								right = scaleNote.distanceTo(n);
							}

					if(Math.abs(left) <= limit && Math.abs(right) <= limit){

						if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){

							result.candidates.add(scaleNote);

						}
					}
				}
			}

			if(result.candidates.size() > 0){

				int a = randomInRange(1, result.candidates.size());
				result = result.candidates.get(a-1);

			}

			else {
				Note n = currentNote.rightNote;
				
				if(n != null){
					
					result.setName(n.name);
					
				}
			}

			if(result.name.equals("-") || result.name.equals("*") || result.name.equals("P")){
				result.setName(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));

				if(strictRange){
					result.setName(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));
				}
			}

		}catch(Exception e){}

		return(result);
	}

	/**
	 * Aims at one neighbor, the target, and collects the scale notes one scale step below or above
	 * it that also lie within limit of both neighbors. It widens the limit as pickNearNote does,
	 * and draws one with equal odds. With no such step, the target itself is returned. ADVANCED
	 * uses it for a single-unit note before a strong note or at the end.
	 */
	Note pickApproachNote(int index, boolean compact, int softLimit){

		//Prepare vars:
		Note currentNote = secondMelodyLine.notes.get(index);
		Note result = new Note("-");
		int limit = softLimit;

		try{

			// Used only when both neighbors are "*". neighborOctave then keeps its default 5, so
			// the target is the root in octave 5.
			int octave = neighborOctave(currentNote.leftNote, currentNote.rightNote);


			try{
				if(Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) < 100 && Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) >= limit){
					limit = Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) + 4;
				}
			}catch(Exception e){}

			Note resolvedNote;

			//both neighbors are symbols?
			try{

				// Only "*" is treated as a symbol here. Both "*" gives the root, for example "E5".
				// One "*" takes the other neighbor. Otherwise the right neighbor is the target,
				// and a "-" or "P" there is replaced by the check after this block.
				if(currentNote.leftNote.name.equals("*") && currentNote.rightNote.name.equals("*")){

					resolvedNote = new Note(scale.rootNote + octave);

				}

				//left has symbol / right is not:
				else if(currentNote.leftNote.name.equals("*") && !currentNote.rightNote.name.equals("*")){

					resolvedNote = currentNote.rightNote;

				}

				//right has symbol / left is not
				else if(!currentNote.leftNote.name.equals("*") && currentNote.rightNote.name.equals("*")){

					resolvedNote = currentNote.leftNote;

				}

				else if(currentNote.leftNote.name.equals("*") || currentNote.rightNote.name.equals("*")){

					resolvedNote = null;

				}	

				//neither neighbor is a symbol:
				else {

					resolvedNote = currentNote.rightNote;

				}

			}catch(Exception e){
				// A null neighbor throws during the tests above. The target then becomes the root
				// in the octaveSize octave, or under strictRange the Note built from octaveSize
				// alone.
				resolvedNote = new Note(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));

				if(strictRange){
					resolvedNote = new Note(MelodyGenerator.octaveSize);
				}
			}

			// A target named with a symbol cannot give scale steps, so it is swapped for the same
			// root fallback.
			if(resolvedNote.name.equals("-") || resolvedNote.name.equals("*") || resolvedNote.name.equals("P")){
				resolvedNote = new Note(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));

				if(strictRange){
					resolvedNote = new Note(MelodyGenerator.octaveSize);
				}
			}

			//scale loop:
			for(Note scaleNote : scale.notes){

				if((strictRange && isInRange(scaleNote)) || !strictRange){
					int left = scaleNote.distanceTo(currentNote.leftNote);
							if(left > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								left = scaleNote.distanceTo(n);
							}
					int right = scaleNote.distanceTo(currentNote.rightNote);
							if(right > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								right = scaleNote.distanceTo(n);
							}

					//look only for near notes:
					if(Math.abs(left) <= limit && Math.abs(right) <= limit){
						try{
							// Neighbors more than 9 semitones apart, and under the 100 gap, switch
							// compact on, which adds the fitsLimits test. Once set it stays on for
							// the rest of this call's scale loop. The shown callers always pass
							// false.
							if(Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) > 9 && Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) < 100){
								compact = true;
							}
						}catch(Exception e){}
						//first look for approach notes:
						if(scaleNote.name.equals(resolvedNote.neighbor(scale, -1).name)){

							if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){

								result.candidates.add(scaleNote);

							}
						}

						// Together with the check above, only scale notes named like the target's
						// lower or upper scale neighbor qualify, so the result lies one scale step
						// from the target.
						if(scaleNote.name.equals(resolvedNote.neighbor(scale, 1).name)){

							if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
								result.candidates.add(scaleNote);

							}
						}
					}
				}
			}

			if(result.candidates.size() > 0){

				int a = randomInRange(1, result.candidates.size());
				result = result.candidates.get(a-1);

			}

			else {
				
				// With no qualifying step, the target is returned, repeating that neighbor's
				// pitch.
				result = resolvedNote;

			}

			if(result.name.equals("-") || result.name.equals("*") || result.name.equals("P")){
				result.setName(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));

				if(strictRange){
					result.setName(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));
				}
			}

		}catch(Exception e){}
		

		return(result);
	}

	/**
	 * BASIC version of pickApproachNote. The limit stays at stepLimitLow without widening,
	 * strictRange is ignored, and every fallback uses octave 5 instead of octaveSize.
	 */
	Note pickSimpleNote(int index, boolean compact){

		//Prepare vars:
		Note currentNote = secondMelodyLine.notes.get(index);
		Note result = new Note("-");
		int limit = stepLimitLow;

		try{

			int octave = neighborOctave(currentNote.leftNote, currentNote.rightNote);

			Note resolvedNote;

			//both neighbors are symbols?
			try{

				if(currentNote.leftNote.name.equals("*") && currentNote.rightNote.name.equals("*")){

					resolvedNote = new Note(scale.rootNote + octave);

				}

				//left has symbol / right is not:
				else if(currentNote.leftNote.name.equals("*") && !currentNote.rightNote.name.equals("*")){

					resolvedNote = currentNote.rightNote;

				}

				//right has symbol / left is not
				else if(!currentNote.leftNote.name.equals("*") && currentNote.rightNote.name.equals("*")){

					resolvedNote = currentNote.leftNote;

				}

				else if(currentNote.leftNote.name.equals("*") || currentNote.rightNote.name.equals("*")){

					resolvedNote = null;

				}	

				//neither neighbor is a symbol:
				else {

					resolvedNote = currentNote.rightNote;

				}

			}catch(Exception e){
				// A null neighbor lands here, and the target becomes the root in octave 5.
				resolvedNote = new Note(scale.rootNote + "5");
			}

			if(resolvedNote.name.equals("-") || resolvedNote.name.equals("*") || resolvedNote.name.equals("P")){
				resolvedNote = new Note(scale.rootNote + "5");
			}

			//scale loop:
			for(Note scaleNote : scale.notes){

					int left = scaleNote.distanceTo(currentNote.leftNote);
							if(left > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								left = scaleNote.distanceTo(n);
							}
					int right = scaleNote.distanceTo(currentNote.rightNote);
							if(right > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								right = scaleNote.distanceTo(n);
							}

					//look only for near notes:
					if(Math.abs(left) <= limit && Math.abs(right) <= limit){
						try{
							if(Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) > 9 && Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) < 100){
								compact = true;
							}
						}catch(Exception e){}
						//first look for approach notes:
						if(scaleNote.name.equals(resolvedNote.neighbor(scale, -1).name)){

							if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){

								result.candidates.add(scaleNote);

							}
						}

						if(scaleNote.name.equals(resolvedNote.neighbor(scale, 1).name)){

							if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
								result.candidates.add(scaleNote);

							}
						}
					}
			}

			if(result.candidates.size() > 0){

				int a = randomInRange(1, result.candidates.size());
				result = result.candidates.get(a-1);

			}

			else {
				
				result = resolvedNote;

			}

			if(result.name.equals("-") || result.name.equals("*") || result.name.equals("P")){
				result.setName(scale.rootNote + "5");
			}

		}catch(Exception e){}

		return(result);
	}

	/**
	 * Same logic as pickApproachNote, including limit widening and the strictRange fallbacks.
	 * EXPERT reaches it with stepLimitHigh for a single-unit note before a strong note or at the
	 * end.
	 */
	Note pickDoubledNote(int index, boolean compact, int softLimit){

		//Prepare vars:
		Note currentNote = secondMelodyLine.notes.get(index);
		Note result = new Note("-");
		int limit = softLimit;

		try{

			int octave = neighborOctave(currentNote.leftNote, currentNote.rightNote);

			try{
				if(Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) < 100 && Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) >= limit){
					limit = Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) + 4;
				}
			}catch(Exception e){}

			Note resolvedNote;

			//both neighbors are symbols?
			try{

				if(currentNote.leftNote.name.equals("*") && currentNote.rightNote.name.equals("*")){

					resolvedNote = new Note(scale.rootNote + octave);

				}

				//left has symbol / right is not:
				else if(currentNote.leftNote.name.equals("*") && !currentNote.rightNote.name.equals("*")){

					resolvedNote = currentNote.rightNote;

				}

				//right has symbol / left is not
				else if(!currentNote.leftNote.name.equals("*") && currentNote.rightNote.name.equals("*")){

					resolvedNote = currentNote.leftNote;

				}

				else if(currentNote.leftNote.name.equals("*") || currentNote.rightNote.name.equals("*")){

					resolvedNote = null;

				}	

				//neither neighbor is a symbol:
				else {

					resolvedNote = currentNote.rightNote;

				}

			}catch(Exception e){
				resolvedNote = new Note(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));

				if(strictRange){
					resolvedNote = new Note(MelodyGenerator.octaveSize);
				}
			}

			if(resolvedNote.name.equals("-") || resolvedNote.name.equals("*") || resolvedNote.name.equals("P")){
				resolvedNote = new Note(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));

				if(strictRange){
					resolvedNote = new Note(MelodyGenerator.octaveSize);
				}
			}

			//scale loop:
			for(Note scaleNote : scale.notes){
				
				if((strictRange && isInRange(scaleNote)) || !strictRange){

					int left = scaleNote.distanceTo(currentNote.leftNote);
							if(left > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								left = scaleNote.distanceTo(n);
							}
					int right = scaleNote.distanceTo(currentNote.rightNote);
							if(right > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								right = scaleNote.distanceTo(n);
							}

					//look only for near notes:
					if(Math.abs(left) <= limit && Math.abs(right) <= limit){
						try{
							if(Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) > 9 && Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) < 100){
								compact = true;
							}
						}catch(Exception e){}
						//first look for approach notes:
						if(scaleNote.name.equals(resolvedNote.neighbor(scale, -1).name)){

							if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){

								result.candidates.add(scaleNote);

							}
						}

						if(scaleNote.name.equals(resolvedNote.neighbor(scale, 1).name)){

							if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
								result.candidates.add(scaleNote);

							}
						}
					}
				}
			}

			if(result.candidates.size() > 0){

				int a = randomInRange(1, result.candidates.size());
				result = result.candidates.get(a-1);

			}

			else {
				
				result = resolvedNote;

			}

			if(result.name.equals("-") || result.name.equals("*") || result.name.equals("P")){
				result.setName(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));

				if(strictRange){
					result.setName(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));
				}
			}

		}catch(Exception e){}
		

		return(result);
	}

	/**
	 * ADVANCED chord-tone picker for strong beats and rests. Within limit of both neighbors, and
	 * of the range under strictRange, it adds each scale note whose pitch is the chord's root,
	 * third or fifth, repeated by the alt weights. Example: weights 1, 2, 1 with one qualifying
	 * note for each tone give four entries, so the third wins half the time.
	 */
	Note pickChordTone(int index, boolean compact, int softLimit){

		//Prepare vars:
		Note currentNote = secondMelodyLine.notes.get(index);
		Note result = new Note("-");
		int limit = softLimit;

		try{

			try{
				if(Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) < 100 && Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) >= limit){
					limit = Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) + 4;
				}
			}catch(Exception e){}

			//No current chord?
			if(currentNote.chord == null){

				currentNote.chord = new Chord(buildScaleChordNames().get(0));
				harmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);
				secondHarmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);

			}

			//Use the overriding chord if one is set:
			Chord chord = new Chord(currentNote.chord.chordName);
			// Every overridden hint replaces chord, so the last overridden entry in chordHints
			// wins. With none, the note's own chord is used.
			for(Chord c : currentNote.chordHints){

				if(c.overridden){

					chord = new Chord(c.overrideName);

				}
			}

			//Collect weighted chord tones:
			for(Note scaleNote : scale.notes){
				
				if((strictRange && isInRange(scaleNote)) || !strictRange){

					int left = scaleNote.distanceTo(currentNote.leftNote);
							if(left > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								left = scaleNote.distanceTo(n);
							}
					int right = scaleNote.distanceTo(currentNote.rightNote);
							if(right > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								right = scaleNote.distanceTo(n);
							}

					if(Math.abs(left) <= limit && Math.abs(right) <= limit){

						// Matching by pitchName alone accepts a chord tone in any octave, as long
						// as it passes the distance test.
						if(scaleNote.pitchName.equals(chord.rootTone())){

							if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
								for(int j=1; j<=altRootWeight; j++) result.candidates.add(scaleNote);

							}
						}

						if(scaleNote.pitchName.equals(chord.thirdTone())){

							if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
								for(int j=1; j<=altThirdWeight; j++) result.candidates.add(scaleNote);

							}
						}

						if(scaleNote.pitchName.equals(chord.fifthTone())){

							if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
								for(int j=1; j<=altFifthWeight; j++) result.candidates.add(scaleNote);

							}
						}
					}
				}

			}

			// With no chord tone in reach, the right neighbor's name is used, then the root
			// fallback in the octaveSize octave.
			if(result.candidates.size() > 0){

				int a = randomInRange(1, result.candidates.size());
				result = result.candidates.get(a-1);

			}

			else {
				
				Note n = currentNote.rightNote;
				
				if(n != null){
					
					result.setName(n.name);
					
				}

			}

			if(result.name.equals("-") || result.name.equals("*") || result.name.equals("P")){
				result.setName(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));

				if(strictRange){
					result.setName(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));
				}
			}

		}catch(Exception e){}

		return(result);
	}

	/**
	 * BASIC version of pickChordTone. It weights root, third and fifth by rootWeight, thirdWeight
	 * and fifthWeight, keeps stepLimitLow without widening, ignores strictRange, and falls back to
	 * the root in octave 5.
	 */
	Note pickBasicChordTone(int index, boolean compact){

		//Prepare vars:
		Note currentNote = secondMelodyLine.notes.get(index);
		Note result = new Note("-");
		int limit = stepLimitLow;

		try{

			//No current chord?
			if(currentNote.chord == null){

				currentNote.chord = new Chord(buildScaleChordNames().get(0));
				harmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);
				secondHarmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);

			}

			//Use the overriding chord if one is set:
			Chord chord = new Chord(currentNote.chord.chordName);
			for(Chord c : currentNote.chordHints){

				if(c.overridden){

					chord = new Chord(c.overrideName);

				}
			}

			//Collect weighted chord tones:
			for(Note scaleNote : scale.notes){
				
				int left = scaleNote.distanceTo(currentNote.leftNote);
						if(left > 100){ 
							
							Note n = new Note(melodyLine.notes.get(index).sourceName);
							left = scaleNote.distanceTo(n);
						}
				int right = scaleNote.distanceTo(currentNote.rightNote);
						if(right > 100){ 
							
							Note n = new Note(melodyLine.notes.get(index).sourceName);
							right = scaleNote.distanceTo(n);
						}

					if(Math.abs(left) <= limit && Math.abs(right) <= limit){

					if(scaleNote.pitchName.equals(chord.rootTone())){

						if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
							for(int j=1; j<=rootWeight; j++) result.candidates.add(scaleNote);

						}
					}

					if(scaleNote.pitchName.equals(chord.thirdTone())){

						if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
							for(int j=1; j<=thirdWeight; j++) result.candidates.add(scaleNote);

						}
					}

					if(scaleNote.pitchName.equals(chord.fifthTone())){

						if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
							for(int j=1; j<=fifthWeight; j++) result.candidates.add(scaleNote);

						}
					}
				}

			}

			if(result.candidates.size() > 0){

				int a = randomInRange(1, result.candidates.size());
				result = result.candidates.get(a-1);

			}

			else {
				
				Note n = currentNote.rightNote;
				
				if(n != null){
					
					result.setName(n.name);
					
				}

			}

			if(result.name.equals("-") || result.name.equals("*") || result.name.equals("P")){
				result.setName(scale.rootNote + "5");
			}

		}catch(Exception e){}

		return(result);
	}

	/**
	 * EXPERT chord-tone picker for strong beats and rests. After the same neighbor filtering and
	 * limit widening as pickChordTone, it weights scale notes by their interval from the chord
	 * root, with counts read from MainActivity's ai* statics on each call. A weight of 0 excludes
	 * that interval. The fallbacks match pickChordTone.
	 */
	Note pickScaleChordTone(int index, boolean compact, int softLimit){

		//Prepare vars:
		Note currentNote = secondMelodyLine.notes.get(index);
		Note result = new Note("-");
		int limit = softLimit;

		try{

			try{
				if(Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) < 100 && Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) >= limit){
					limit = Math.abs(currentNote.leftNote.distanceTo(currentNote.rightNote)) + 4;
				}
			}catch(Exception e){}

			//No current chord?
			if(currentNote.chord == null){

				currentNote.chord = new Chord(buildScaleChordNames().get(0));
				harmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);
				secondHarmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);

			}

			//Use the overriding chord if one is set:
			Chord chord = new Chord(currentNote.chord.chordName);
			for(Chord c : currentNote.chordHints){

				if(c.overridden){

					chord = new Chord(c.overrideName);

				}
			}

			//Collect scale notes weighted by their degree relative to the chord root:
			for(Note scaleNote : scale.notes){
				
				if((strictRange && isInRange(scaleNote)) || !strictRange){
					
					int left = scaleNote.distanceTo(currentNote.leftNote);
							if(left > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								left = scaleNote.distanceTo(n);
							}
					int right = scaleNote.distanceTo(currentNote.rightNote);
							if(right > 100){ 
								
								Note n = new Note(melodyLine.notes.get(index).sourceName);
								right = scaleNote.distanceTo(n);
							}

					if(Math.abs(left) <= limit && Math.abs(right) <= limit){

						// Only a quality of exactly "MAJOR" takes this table, which covers all
						// twelve intervals: root, third and fifth, then 11, 9, 2, 5, 1, 3, 6, 8
						// and 10 semitones. Any other quality uses the aiPassing* weights for
						// root, third, fifth, 10, 8, 2 and 5, and the ai*RepeatLimit values as
						// counts for 1, 4, 6, 9 and 11. A pitch that matches several checks
						// collects each count.
						if(chord.quality.equals("MAJOR")){
							
							if(scaleNote.pitchName.equals(chord.rootTone())){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiRootWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(chord.thirdTone())){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiThirdWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(chord.fifthTone())){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiFifthWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							// deduced only supplies pitch names by offset. Its octave 4 does not
							// matter, since only pitchName is compared. Example: a chord on C
							// gives B for offset 11 and A for offset 9.
							Note deduced = new Note(chord.rootTone() + "4");
							if(scaleNote.pitchName.equals(deduced.offsetBy(11).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
	
									for(int j=1; j<=MainActivity.aiSeventhWeight; j++) result.candidates.add(scaleNote);
								}
	
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(9).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiSixthWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(2).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
								 	for(int j=1; j<=MainActivity.aiSecondWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(5).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiFourthWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(1).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiMinorSecondWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(3).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiMinorThirdWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(6).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiTritoneWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(8).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiMinorSixthWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(10).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiMinorSeventhWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
							
							
						}
						
						else{
							
							if(scaleNote.pitchName.equals(chord.rootTone())){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiPassingRootWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(chord.thirdTone())){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiPassingThirdWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(chord.fifthTone())){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiPassingFifthWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							Note deduced = new Note(chord.rootTone() + "4");
							if(scaleNote.pitchName.equals(deduced.offsetBy(10).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
	
									for(int j=1; j<=MainActivity.aiPassingSeventhWeight; j++) result.candidates.add(scaleNote);
								}
	
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(8).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiPassingSixthWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(2).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
								 	for(int j=1; j<=MainActivity.aiPassingSecondWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(5).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiPassingFourthWeight; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(1).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiRootRepeatLimit; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(4).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiThirdRepeatLimit; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(6).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiFifthRepeatLimit; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(9).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiSeventhRepeatLimit; j++) result.candidates.add(scaleNote);
	
								}
							}
	
							if(scaleNote.pitchName.equals(deduced.offsetBy(11).pitchName)){
	
								if(!compact || (compact && scaleNote.fitsLimits(currentNote.leftNote, currentNote.rightNote))){
									for(int j=1; j<=MainActivity.aiFourthRepeatLimit; j++) result.candidates.add(scaleNote);
	
								}
							}
						}
						
						
					}
				}

			}

			if(result.candidates.size() > 0){

				int a = randomInRange(1, result.candidates.size());
				result = result.candidates.get(a-1);

			}

			else {
				
				Note n = currentNote.rightNote;
				
				if(n != null){
					
					result.setName(n.name);
					
				}

			}

			if(result.name.equals("-") || result.name.equals("*") || result.name.equals("P")){
				result.setName(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));

				if(strictRange){
					result.setName(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));
				}
			}

		}catch(Exception e){}

		return(result);
	}

	/**
	 * ADVANCED first-note picker. It collects the chord tones in one octave, with the root added
	 * twice and the third and fifth once each, so the root wins half the time when all three are
	 * in the scale. With no match, the starting name, the root in the static octaveSize octave, is
	 * returned.
	 */
	Note pickRootNote(int index){

		//Prepare vars:
		Note currentNote = secondMelodyLine.notes.get(index);
		// The default name always uses the static octaveSize, even when strictRange is off and the
		// search below uses octave 5.
		Note result = new Note(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));

		try{
		// This local shadows the static field: 5 unless strictRange is on.
		int octaveSize = 5;
		if(strictRange){
			octaveSize = MelodyGenerator.octaveSize;
		}

		//No current chord?
		if(currentNote.chord == null){

			currentNote.chord = new Chord(buildScaleChordNames().get(0));
			harmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);
			secondHarmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);

		}

		//Use the overriding chord if one is set:
		Chord chord = new Chord(currentNote.chord.chordName);
		for(Chord c : currentNote.chordHints){

			if(c.overridden){

				chord = new Chord(c.overrideName);

			}
		}

		//Collect chord tones in the start octave:
		for(Note scaleNote : scale.notes){
			
			if((strictRange && isInRange(scaleNote)) || !strictRange){

				if(scaleNote.octave == octaveSize){

					if(scaleNote.pitchName.equals(chord.rootTone())){
						result.candidates.add(scaleNote);
					result.candidates.add(scaleNote);
					}

					if(scaleNote.pitchName.equals(chord.thirdTone())){

						result.candidates.add(scaleNote);

					}

					if(scaleNote.pitchName.equals(chord.fifthTone())){

						result.candidates.add(scaleNote);

					}
				}

			}

		}

		if(result.candidates.size() > 0){

			int a = randomInRange(1, result.candidates.size());
			result = result.candidates.get(a-1);
		}

		}catch(Exception e){}

		return(result);
	}

	/**
	 * BASIC first-note picker. In octave 5, and ignoring strictRange, the root is added four times
	 * and the third and fifth once each, so the root wins 4/6 of the time. If no chord tone is
	 * found, the root in octave 5 is returned.
	 */
	Note pickFirstNote(int index){

		//Prepare vars:
		Note currentNote = secondMelodyLine.notes.get(index);
		Note result = new Note(scale.rootNote + "5");

		try{

		//No current chord?
		if(currentNote.chord == null){

			currentNote.chord = new Chord(buildScaleChordNames().get(0));
			harmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);
			secondHarmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);

		}

		//Use the overriding chord if one is set:
		Chord chord = new Chord(currentNote.chord.chordName);
		for(Chord c : currentNote.chordHints){

			if(c.overridden){

				chord = new Chord(c.overrideName);

			}
		}

		//Collect chord tones in octave 5:
		for(Note scaleNote : scale.notes){

			if(scaleNote.octave == 5){

				if(scaleNote.pitchName.equals(chord.rootTone())){
					result.candidates.add(scaleNote);
					result.candidates.add(scaleNote);
					result.candidates.add(scaleNote);
					result.candidates.add(scaleNote);
				}

				if(scaleNote.pitchName.equals(chord.thirdTone())){

					result.candidates.add(scaleNote);

				}

				if(scaleNote.pitchName.equals(chord.fifthTone())){

					result.candidates.add(scaleNote);

				}
			}

		}

		if(result.candidates.size() > 0){

			int a = randomInRange(1, result.candidates.size());
			result = result.candidates.get(a-1);
		}

		}catch(Exception e){}

		return(result);
	}
	
	/**
	 * EXPERT first-note picker. It searches the same octave as pickRootNote, with fixed counts.
	 * For an exact "MAJOR" chord: root 33, third 10, fifth 15, so the root wins 33/58. For any
	 * other quality: root 32, third 13, fifth 12, giving 32/57. With no match, the root in the
	 * octaveSize octave is returned.
	 */
	Note pickWeightedRoot(int index){

		//Prepare vars:
		Note currentNote = secondMelodyLine.notes.get(index);
		Note result = new Note(scale.rootNote + String.valueOf(MelodyGenerator.octaveSize));

		try{

		int octaveSize = 5;
		if(strictRange){
			octaveSize = MelodyGenerator.octaveSize;
		}

		//No current chord?
		if(currentNote.chord == null){

			currentNote.chord = new Chord(buildScaleChordNames().get(0));
			harmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);
			secondHarmonyLine.chords.get(0).setChordName(currentNote.chord.chordName);

		}

		//Use the overriding chord if one is set:
		Chord chord = new Chord(currentNote.chord.chordName);
		for(Chord c : currentNote.chordHints){

			if(c.overridden){

				chord = new Chord(c.overrideName);

			}
		}

		//Collect weighted chord tones in the start octave:
		for(Note scaleNote : scale.notes){
			
			if((strictRange && isInRange(scaleNote)) || !strictRange){

				if(scaleNote.octave == octaveSize){
					
					if(chord.quality.equals("MAJOR")){
						
						if(scaleNote.pitchName.equals(chord.rootTone())){
							for(int i=0; i<33; i++){
								result.candidates.add(scaleNote);
							}
						}
		
						if(scaleNote.pitchName.equals(chord.thirdTone())){
		
								for(int i=0; i<10; i++){
									result.candidates.add(scaleNote);
								}
		
						}
		
						if(scaleNote.pitchName.equals(chord.fifthTone())){
		
							for(int i=0; i<15; i++){
								result.candidates.add(scaleNote);
							}
		
						}
					}
					
					else{
						
						if(scaleNote.pitchName.equals(chord.rootTone())){
							for(int i=0; i<32; i++){
								result.candidates.add(scaleNote);
							}
						}
		
						if(scaleNote.pitchName.equals(chord.thirdTone())){
		
								for(int i=0; i<13; i++){
									result.candidates.add(scaleNote);
								}
		
						}
		
						if(scaleNote.pitchName.equals(chord.fifthTone())){
		
							for(int i=0; i<12; i++){
								result.candidates.add(scaleNote);
							}
		
						}
					}
			

				}

			}

		}

		if(result.candidates.size() > 0){

			int a = randomInRange(1, result.candidates.size());
			result = result.candidates.get(a-1);
		}

		}catch(Exception e){}

		return(result);
	}
	
}
