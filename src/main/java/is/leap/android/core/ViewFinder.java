/*
 * Locates an on-screen Android view described by a rule. An anchor is picked from the registry's
 * indexes by one identifying attribute, then confirmed against further identifiers and view state.
 * A relative path of parent, sibling and child steps then leads from the anchor to the target,
 * which is checked again. Each check appends a "name=value [PASS]" or "[FAIL]" line to a shared
 * StringBuilder, which findTarget hands to ContextFilter.logFinderEvent on every exit after its
 * root checks, and writes "true" or "false" under a "string.*" key in an optional results map.
 * Text and hint patterns are maps keyed by language code, each with optional regexes, while
 * findViewByClassName searches a live view hierarchy directly instead of going through the
 * registry.
 */
package is.leap.android.core;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static and the class keeps no state of its own, so the only data shared between
 * calls are the recordedMatches builder and the results map that callers pass down.
 */
public class ViewFinder
{
	/**
	 * Returns the target View or null. The anchor comes from findCandidates and its state is
	 * checked by matchViewProps. The result is then either the anchor itself when
	 * isAnchorSameAsTarget is set, or the view reached by findByPath, which matchIdParams checks
	 * when the rule names a target matcher. targetRule must be non-null because its fields are
	 * read without a check.
	 */
	public static View findTarget(String targetName, ViewInfo viewTreeRoot, RelativeViewRule targetRule, String languageCode,
	                              ConfigRegistry configRegistry, Map<String, Object> results)
	{
		// These early returns happen before anything is logged, so a missing root or root view
		// produces no finder event at all.
		if (viewTreeRoot == null)
		{
			return null;
		}

		if (viewTreeRoot.getView() == null)
		{
			return null;
		}

		StringBuilder recordedMatches = new StringBuilder();

		// The anchor is looked up from configRegistry through the rule's idParams;
		// viewTreeRoot is only checked here as a precondition and is not used after this point.
		ViewInfo anchor = findCandidates(targetName, configRegistry, languageCode, targetRule.idParams, targetRule.regex, recordedMatches, results);
		if (anchor != null)
		{
			View anchorView = anchor.getView();

			// The anchor check is given the results map, so anchor properties are recorded there;
			// the later target check passes null and leaves results untouched.
			if (!matchViewProps(targetName, anchorView, targetRule.viewProps, targetRule.regex, languageCode, false, recordedMatches, results))
			{
				//match failed
				ContextFilter.logFinderEvent(targetRule.projectName, targetName, recordedMatches.toString());

				return null;
			}

			if (targetRule.isAnchorSameAsTarget)
			{
				//match passed
				ContextFilter.logFinderEvent(targetRule.projectName, targetName, recordedMatches.toString());

				//Same anchor is target. No need to search for target
				return anchorView;
			}

			Logger.debug(targetName + " : Finding target");
			recordedMatches.append("Finding target").append("\n");

			// A null or empty relationToTarget makes findByPath return the anchor itself, so the
			// target is then the anchor view, still subject to the target matcher below.
			ViewInfo target = findByPath(anchor, targetRule.relationToTarget, configRegistry);
			if (target != null)
			{
				if (targetRule.target != null)
				{
					Logger.debug(targetName + " : Target Found. Matching target IdParams");

					// When this check fails, control falls through to the shared failure log at
					// the end of the method rather than returning here.
					if (matchIdParams(targetName, target, languageCode, targetRule.target, recordedMatches))
					{
						//match passed
						ContextFilter.logFinderEvent(targetRule.projectName, targetName, recordedMatches.toString());

						return target.getView();
					}
				}
				else
				{
					Logger.debug(targetName + " : Target Found. No target IdParams to match");

					//match passed
					ContextFilter.logFinderEvent(targetRule.projectName, targetName, recordedMatches.toString());

					//No target IdParams to match
					return target.getView();
				}
			}
		}

		//match failed
		ContextFilter.logFinderEvent(targetRule.projectName, targetName, recordedMatches.toString());

		return null;
	}

	/**
	 * Adds a "Target: " prefix so log lines from target checks can be told apart from anchor
	 * checks; for example "btn : matching" becomes "Target: btn : matching".
	 */
	public static void logTargetMessage(String message, boolean isTarget)
	{
		if (isTarget)
		{
			message = "Target: " + message;
		}

		Logger.debug(message);
	}

	/**
	 * Checks run in a fixed order: checked, selected, enabled, focused, class name, text, hint,
	 * error, background colour. Each stops the method at its first failure, so later properties
	 * are neither logged nor written to results. A null field in viewProps means that property is
	 * not checked, and a null viewProps passes everything.
	 */
	public static boolean matchViewProps(String targetName, View view, ViewProps viewProps, MatchProps regex, String languageCode,
	                                     boolean isTarget, StringBuilder recordedMatches, Map<String, Object> results)
	{
		if (view == null)
		{
			return false;
		}

		if (viewProps == null)
		{
			logTargetMessage(targetName + " : " + "No viewProps to be matched", isTarget);
			return true;
		}

		// An isChecked rule can only be met by a CompoundButton; any other view type fails, even
		// when the expected value is false.
		if (viewProps.isChecked != null)
		{
			// viewProps to be matched

			if (view instanceof CompoundButton)
			{
				// The Boolean field is unboxed and compared with the primitive result, so only the
				// expected value itself matters here, not object identity.
				if (viewProps.isChecked != ((CompoundButton) view).isChecked())
				{
					logTargetMessage(targetName + " :" + "Not matching: viewProps: isChecked", isTarget);
					recordedMatches.append("isChecked").append("=").append(viewProps.isChecked).append(" ").append("[FAIL]").append("\n");
					putResult(results, "string.is_checked", "false");

					return false;
				}
				else
				{
					logTargetMessage(targetName + " :" + "matching: viewProps: isChecked", isTarget);
					recordedMatches.append("isChecked").append("=").append(viewProps.isChecked).append(" ").append("[PASS]").append("\n");
					putResult(results, "string.is_checked", "true");
				}
			}
			else
			{
				logTargetMessage(targetName + " :" + "Not matching: viewProps: isChecked", isTarget);
				recordedMatches.append("isChecked").append("=").append(viewProps.isChecked).append(" ").append("[FAIL]").append("\n");
				putResult(results, "string.is_checked", "false");

				return false;
			}
		}

		if (viewProps.isSelected != null)
		{
			// viewProps to be matched

			if (viewProps.isSelected != view.isSelected())
			{
				logTargetMessage(targetName + " :" + "Not matching: viewProps: isSelected", isTarget);
				recordedMatches.append("isSelected").append("=").append(viewProps.isSelected).append(" ").append("[FAIL]").append("\n");
				putResult(results, "string.is_selected", "false");

				return false;
			}
			else
			{
				logTargetMessage(targetName + " :" + "matching: viewProps: isSelected", isTarget);
				recordedMatches.append("isSelected").append("=").append(viewProps.isSelected).append(" ").append("[PASS]").append("\n");
				putResult(results, "string.is_selected", "true");
			}
		}

		if (viewProps.isEnabled != null)
		{
			// viewProps to be matched

			if (viewProps.isEnabled != view.isEnabled())
			{
				logTargetMessage(targetName + " :" + "Not matching: viewProps: isEnabled", isTarget);
				recordedMatches.append("isEnabled").append("=").append(viewProps.isEnabled).append(" ").append("[FAIL]").append("\n");
				putResult(results, "string.is_enabled", "false");

				return false;
			}
			else
			{
				logTargetMessage(targetName + " :" + "matching: viewProps: isEnabled", isTarget);
				recordedMatches.append("isEnabled").append("=").append(viewProps.isEnabled).append(" ").append("[PASS]").append("\n");
				putResult(results, "string.is_enabled", "true");
			}
		}

		// hasFocus is also true when a descendant holds focus, which lets a LinearLayout pass when
		// one of its children is focused; views that are neither LinearLayout nor EditText always
		// fail a focus rule.
		if (viewProps.isFocused != null)
		{
			// viewProps to be matched

			if (view instanceof LinearLayout || view instanceof EditText)
			{
				if (viewProps.isFocused != view.hasFocus())
				{
					logTargetMessage(targetName + " :" + "Not matching: viewProps: isFocused", isTarget);
					recordedMatches.append("isFocused").append("=").append(viewProps.isFocused).append(" ").append("[FAIL]").append("\n");
					putResult(results, "string.is_focused", "false");

					return false;
				}
				else
				{
					logTargetMessage(targetName + " :" + "matching: viewProps: isFocused", isTarget);
					recordedMatches.append("isFocused").append("=").append(viewProps.isFocused).append(" ").append("[PASS]").append("\n");
					putResult(results, "string.is_focused", "true");
				}
			}
			else
			{
				logTargetMessage(targetName + " :" + "Not matching: viewProps: isFocused", isTarget);
				recordedMatches.append("isFocused").append("=").append(viewProps.isFocused).append(" ").append("[FAIL]").append("\n");
				putResult(results, "string.is_focused", "false");

				return false;
			}
		}

		// getCanonicalName returns null for anonymous and local classes, so such a view fails any
		// className rule here. A pass here writes only to results and adds no recordedMatches
		// line.
		if (viewProps.className != null)
		{
			// matching Class Name
			String canonicalName = view.getClass().getCanonicalName();
			if (!viewProps.className.equals(canonicalName))
			{
				logTargetMessage(targetName + " :" + "Not matching: viewProps: className : Expected: " + viewProps.className + " Actual: " + canonicalName,
						isTarget);
				recordedMatches.append("className").append("=").append(viewProps.className).append(" ").append("[FAIL]").append("\n");
				putResult(results, "string.class_name", "false");

				return false;
			}
			else
			{
				logTargetMessage(targetName + " :" + "matching: viewProps: className: " + viewProps.className, isTarget);

				putResult(results, "string.class_name", "true");
			}
		}

		if (viewProps.text != null)
		{
			// matching text

			String text = getDisplayText(view);

			if (text == null || mismatchesPattern(text, viewProps.text, regex == null ? null : regex.text, languageCode))
			{
				logTargetMessage(targetName + " :" + "Not matching: viewProps: text : Expected: " + viewProps.text + " Actual: " + text, isTarget);
				recordedMatches.append("text").append("=").append(viewProps.text).append(" ").append("[FAIL]").append("\n");
				putResult(results, "string.text", "false");

				return false;
			}
			else
			{
				logTargetMessage(targetName + " :" + "matching: viewProps: text: " + viewProps.text, isTarget);
				recordedMatches.append("text").append("=").append(viewProps.text).append(" ").append("[PASS]").append("\n");

				putResult(results, "string.text", "true");
			}
		}

		if (viewProps.hint != null)
		{
			// matching hint

			String hint = getHintText(view);

			if (hint == null || mismatchesPattern(hint, viewProps.hint, regex == null ? null : regex.hint, languageCode))
			{
				logTargetMessage(targetName + " :" + "Not matching: viewProps: hint : Expected: " + viewProps.hint + " Actual: " + hint, isTarget);
				recordedMatches.append("hint").append("=").append(viewProps.hint).append(" ").append("[FAIL]").append("\n");
				putResult(results, "string.hint", "false");

				return false;
			}
			else
			{
				logTargetMessage(targetName + " :" + "matching: viewProps: hint: " + viewProps.hint, isTarget);
				recordedMatches.append("hint").append("=").append(viewProps.hint).append(" ").append("[PASS]").append("\n");

				putResult(results, "string.hint", "true");
			}
		}

		// Any non-null checkError means the view must currently show an error; the field's own
		// value is not compared. Views that are not TextViews always fail, and this branch adds no
		// recordedMatches line or results entry.
		if (viewProps.checkError != null)
		{
			// matching error: the view has to show an error
			boolean error = false;
			if (view instanceof TextView)
			{
				error = ((TextView) view).getError() != null;
			}

			if (!error)
			{
				return false;
			}
		}

		// Background colour is the last check, so its outcome becomes the method's return value.
		// Backgrounds that are not plain ColorDrawables yield null here and fail.
		if (viewProps.bgColor != null)
		{
			// Matching BG Color
			RgbaColor bgColor = getBackgroundColor(view);
			boolean matched = bgColor != null && viewProps.bgColor.matches(bgColor);

			putResult(results, "string.bg_color", matched ? "true" : "false");

			return matched;
		}

		return true;
	}

	// Returns true when the current value does not match the pattern
	public static boolean mismatchesPattern(String current, Map<String, String> pattern, Map<String, String> patternRegex, String languageCode)
	{
		// A null current value or a null pattern map counts as a mismatch, so the callers' own
		// null checks and this one agree.
		if (current == null || pattern == null)
		{
			return true;
		}

		// Only the current value is trimmed here; pattern values are trimmed in each branch below
		// except inside matchAnyEntryPattern, which compares the raw value.
		current = current.trim();

		// With no language code, the value is compared against the first pattern entry, or against the
		// first regex entry when regexes are present. Both sides are trimmed, so " Pay " matches
		// "Pay".
		if (languageCode == null)
		{
			if (patternRegex == null || patternRegex.isEmpty())
			{
				return !matchFirstEntry(pattern, current);
			}
			else
			{
				return !matchAnyEntryPattern(pattern, patternRegex, current);
			}
		}

		// For example, languageCode "de" with pattern {"en":"Pay"} finds no entry and reports a
		// mismatch even if the view shows "Pay".
		String patternVal = pattern.get(languageCode);
		// A pattern with no entry for this language code counts as a mismatch.
		if (patternVal == null)
		{
			return true;
		}

		// Without regexes this is exact, case-sensitive equality after trimming both sides:
		// pattern {"en":" Pay "}, current "Pay", code "en" gives equal strings and so returns
		// false, meaning a match.
		if (patternRegex == null || patternRegex.isEmpty())
		{
			return !current.equals(patternVal.trim());
		}
		else
		{
			// A language may lack a regex entry even when others have one; how a null regex is
			// handled is left to RegexUtils.matchesWithFallback.
			String regex = patternRegex.get(languageCode);

			return !RegexUtils.matchesWithFallback(patternVal.trim(), regex, current);
		}
	}

	/**
	 * Every path through the loop body after the null-entry skip returns, so only the first regex
	 * entry in the map's iteration order decides the result. Equality with the pattern value
	 * stored under the same key is used when that regex is null or invalid, a valid regex replaces
	 * it, and an empty regex map gives false.
	 */
	public static boolean matchAnyEntryPattern(Map<String, String> pattern, Map<String, String> regexPattern, String current)
	{
		for (Map.Entry<String, String> regexEntry : regexPattern.entrySet())
		{
			if (regexEntry == null)
			{
				continue;
			}

			String key = regexEntry.getKey();
			String patternVal = pattern.get(key);

			// This comparison uses the untrimmed pattern value, so a stored " Pay " does not equal
			// the trimmed current "Pay" here.
			boolean isMatched = current != null && current.equals(patternVal);

			String regex = regexEntry.getValue();

			if (regex == null)
			{
				return isMatched;
			}

			regex = regex.trim();

			if (RegexUtils.isInvalidRegex(regex))
			{
				String message = "Invalid Regex: " + regex;
				Logger.debug(message);
				ContextFilter.logMessage(message);

				message = "Trying to match non regex value: " + patternVal + " ,with current value: " + current + " :" + "matching: " + isMatched;
				Logger.debug(message);
				ContextFilter.logMessage(message);

				return isMatched;
			}

			// With a valid regex the literal value is ignored: current "Pay now" with regex
			// "Pay.*" matches even though the pattern value is "Pay".
			isMatched = RegexUtils.matches(regex, current);

			if (!isMatched)
			{
				String message = "Regex Pattern: " + regex + " ,with current value: " + current + " :" + "matching: " + isMatched;
				Logger.debug(message);
				ContextFilter.logMessage(message);
			}

			return isMatched;
		}

		return false;
	}

	/**
	 * Only the first entry in the map's iteration order is compared, against its trimmed value.
	 * Other languages' values are never tried, and an empty map gives false.
	 */
	public static boolean matchFirstEntry(Map<String, String> pattern, String current)
	{
		boolean isMatched = false;

		for (Map.Entry<String, String> entry : pattern.entrySet())
		{
			if (entry == null)
			{
				continue;
			}

			String patternVal = entry.getValue();

			isMatched = current != null && current.equals(patternVal.trim());

			break;
		}

		return isMatched;
	}

	/**
	 * Identifiers are checked only when idParams is present and its type is supported; otherwise
	 * the method goes straight to the property check. View properties are then checked with
	 * isTarget true and a null results map, so target checks only log and append to
	 * recordedMatches.
	 */
	public static boolean matchIdParams(String targetName, ViewInfo targetView, String languageCode, ElementMatcher target,
	                                    StringBuilder recordedMatches)
	{
		if (target == null)
		{
			return true;
		}

		if (target.idParams != null && target.idParams.isSupportedType())
		{
			if (!matchResourceIds(targetName, targetView, target.regex, languageCode, target.idParams, recordedMatches))
			{
				Logger.debug("Target: " + targetName + " : IdParams Not Matched");
				return false;
			}
		}

		Logger.debug("Target: " + targetName + " : IdParams Matched : Matching View Properties");

		View view = targetView.getView();
		return matchViewProps(targetName, view, target.viewProps, target.regex, languageCode, true, recordedMatches, null);
	}

	/**
	 * Views flagged as Android ids compare arId by exact equality, and others compare rId through
	 * a regex with fallback. Tag, content description, class name, hint and text follow in that
	 * order, each skipped when its idParams field is null, and the first mismatch returns false.
	 * results is always null here.
	 */
	public static boolean matchResourceIds(String name, ViewInfo viewInfo, MatchProps regex, String languageCode, IdParams idParams,
	                                       StringBuilder recordedMatches)
	{
		if (viewInfo.isAndroidId())
		{
			if (idParams.arId != null)
			{
				String arId = viewInfo.getResourceId();
				if (!idParams.arId.equals(arId))
				{
					Logger.debug("Target: " + name + " : Not Matching : " + idParams.idType + " for " + idParams.arId);

					recordedMatches.append("arID").append("=").append(idParams.arId).append(" ").append("[FAIL]").append("\n");

					return false;
				}
				else
				{
					Logger.debug("Target: " + name + " : Matching : " + idParams.idType + " for " + idParams.arId);

					recordedMatches.append("arID").append("=").append(idParams.arId).append(" ").append("[PASS]").append("\n");
				}
			}
		}
		else
		{
			if (idParams.rId != null)
			{
				if (!matchResourceId(viewInfo.getResourceId(), idParams, regex))
				{
					Logger.debug("Target: " + name + " : Not Matching : " + idParams.idType + " for " + idParams.rId);
					recordedMatches.append("rID").append("=").append(idParams.rId).append(" ").append("[FAIL]").append("\n");

					return false;
				}
				else
				{
					Logger.debug("Target: " + name + " : Matching : " + idParams.idType + " for " + idParams.rId);
					recordedMatches.append("rID").append("=").append(idParams.rId).append(" ").append("[PASS]").append("\n");
				}
			}
		}

		View targetView = viewInfo.getView();

		if (mismatchesTag(name, idParams, regex, targetView, true, recordedMatches, null))
		{
			Logger.debug("Target: " + name + " : Not Matching : tag for " + idParams.tag);
			return false;
		}

		if (mismatchesContentDesc(name, idParams, regex, targetView, true, recordedMatches, null))
		{
			Logger.debug("Target: " + name + " : Not Matching : content desc for " + idParams.contentDesc);
			return false;
		}

		if (mismatchesClassName(name, idParams, regex, targetView, true, recordedMatches, null))
		{
			Logger.debug("Target: " + name + " : Not Matching : class name for " + idParams.className);
			return false;
		}

		if (mismatchesHint(name, languageCode, idParams, targetView, regex, true, recordedMatches, null))
		{
			Logger.debug("Target: " + name + " : Not Matching : hint for " + idParams.hint);
			return false;
		}

		if (mismatchesText(name, languageCode, idParams, regex, targetView, true, recordedMatches, null))
		{
			Logger.debug("Target: " + name + " : Not Matching : text for " + idParams.text);
			return false;
		}

		return true;
	}

	/**
	 * A null MatchProps passes a null regex, leaving the choice between pattern and literal
	 * comparison to RegexUtils.
	 */
	public static boolean matchResourceId(String id, IdParams idParams, MatchProps regex)
	{
		return RegexUtils.matchesWithFallback(idParams.rId, regex == null ? null : regex.rId, id);
	}

	/**
	 * idType picks both the registry index and the idParams field used as the lookup value; for
	 * example "TAG" searches configRegistry.uuidsByTag for idParams.tag with the "TAG" regex. An
	 * unrecognised idType leaves keys null and is recorded as a failure with id null. A null
	 * idType returns null with nothing recorded, and idParams itself must be non-null.
	 */
	public static ViewInfo findCandidates(String targetName, ConfigRegistry configRegistry, String languageCode, IdParams idParams,
	                                      MatchProps regex, StringBuilder recordedMatches, Map<String, Object> results)
	{
		ViewInfo viewInfo = null;
		Set<String> keys = null;
		String idType = idParams.idType;
		String regexVal = MatchProps.getValueByKey(regex, idType);
		if (idType != null)
		{
			String id = null;
			switch (idType)
			{
				case "TAG":

					keys = RegexUtils.findMatchingValue(configRegistry.uuidsByTag, idParams.tag, regexVal);
					id = idParams.tag;

					break;

				case "CONTENT_DESC":

					keys = RegexUtils.findMatchingValue(configRegistry.uuidsByContentDesc, idParams.contentDesc, regexVal);
					id = idParams.contentDesc;

					break;

				case "R_ID":

					keys = RegexUtils.findMatchingValue(configRegistry.uuidsByRId, idParams.rId, regexVal);
					id = idParams.rId;

					break;

				case "AR_ID":

					keys = RegexUtils.findMatchingValue(configRegistry.uuidsByArId, idParams.arId, regexVal);
					id = idParams.arId;

					break;

				case "className":

					keys = RegexUtils.findMatchingValue(configRegistry.uuidsByClassName, idParams.className, regexVal);
					id = idParams.className;

					break;
			}

			// Only a null key set is a failure; a non-null empty set records PASS but then yields
			// no candidate, so the method still returns null.
			if (keys == null)
			{
				Logger.debug(targetName + " : Matching Not Found: " + idType + " for " + id);
				recordedMatches.append(idType).append("=").append(id).append(" ").append("[FAIL]").append("\n");

				if (regexVal != null)
				{
					recordedMatches.append("Regex matching:").append(regexVal).append("\n");
				}

				putResult(results, "string." + idType, "false");
			}
			else
			{
				Logger.debug(targetName + " : Matching Found: " + idType + " for " + id);
				recordedMatches.append(idType).append("=").append(id).append(" ").append("[PASS]").append("\n");

				putResult(results, "string." + idType, "true");

				// Candidates are tried in the set's iteration order and the first one that passes
				// every check wins. Each candidate's checks append to recordedMatches and
				// overwrite entries in results, so after a failing candidate and then a passing
				// one, both sets of lines remain and results reflect the last checks run.
				for (String key : keys)
				{
					viewInfo = configRegistry.get(key);

					View view = viewInfo.getView();
					if (view == null)
					{
						continue;
					}

					// The attribute used for the lookup is checked again here when it is a tag,
					// content description or class name; rId and arId have no check in this chain.
					if (mismatchesTag(targetName, idParams, regex, view, false, recordedMatches, results))
					{
						continue;
					}
					else if (mismatchesContentDesc(targetName, idParams, regex, view, false, recordedMatches, results))
					{
						continue;
					}
					else if (mismatchesClassName(targetName, idParams, regex, view, false, recordedMatches, results))
					{
						continue;
					}
					else if (mismatchesHint(targetName, languageCode, idParams, view, regex, false, recordedMatches, results))
					{
						continue;
					}
					else if (mismatchesText(targetName, languageCode, idParams, regex, view, false, recordedMatches, results))
					{
						continue;
					}

					return viewInfo;
				}
			}
		}

		return null;
	}

	/**
	 * A null map turns recording off; the target-side checks pass null to rely on this.
	 */
	public static void putResult(Map<String, Object> results, String key, Object value)
	{
		if (results != null)
		{
			results.put(key, value);
		}
	}

	/**
	 * Returns true on a mismatch, the inverse of the match* methods. A null canonical name counts
	 * as a pass here, whereas the className check in matchViewProps fails it.
	 */
	public static boolean mismatchesClassName(String name, IdParams idParams, MatchProps regex, View targetView, boolean isTarget,
	                                     StringBuilder recordedMatches, Map<String, Object> results)
	{
		if (idParams.className != null)
		{
			String className = targetView.getClass().getCanonicalName();
			if (className != null && !RegexUtils.matchesWithFallback(idParams.className, regex == null ? null : regex.className, className))
			{
				Logger.debug(name + " : Not matching: className: Expected: " + idParams.className + " Actual: " + className);
				recordedMatches.append("className").append("=").append(idParams.className).append(" ").append("[FAIL]").append("\n");

				putResult(results, "string.class_name", "false");

				return true;
			}
			else
			{
				logTargetMessage(name + " : Matching Found: className:  for " + idParams.className, isTarget);
				recordedMatches.append("className").append("=").append(idParams.className).append(" ").append("[PASS]").append("\n");

				putResult(results, "string.class_name", "true");
			}
		}

		return false;
	}

	/**
	 * Returns true on a mismatch. The text comes from getDisplayText, so an empty TextView is
	 * judged by its hint instead.
	 */
	public static boolean mismatchesText(String name, String languageCode, IdParams idParams, MatchProps regex, View targetView, boolean isTarget,
	                                StringBuilder recordedMatches, Map<String, Object> results)
	{
		if (idParams.text != null)
		{
			String text = getDisplayText(targetView);
			if (text == null || mismatchesPattern(text, idParams.text, regex == null ? null : regex.text, languageCode))
			{
				logTargetMessage(name + " : Not matching: text: Expected: " + idParams.text + " Actual: " + text, isTarget);
				recordedMatches.append("text").append("=").append(idParams.text).append(" ").append("[FAIL]").append("\n");

				putResult(results, "string.text", "false");
				return true;
			}
			else
			{
				logTargetMessage(name + " : Matching Found: text:  for " + idParams.text, isTarget);
				recordedMatches.append("text").append("=").append(idParams.text).append(" ").append("[PASS]").append("\n");

				putResult(results, "string.text", "true");
			}
		}

		return false;
	}

	/**
	 * Returns true on a mismatch; a view that is not a TextView, or has no hint, fails any hint
	 * rule.
	 */
	public static boolean mismatchesHint(String name, String languageCode, IdParams idParams, View targetView, MatchProps regex, boolean isTarget,
	                                StringBuilder recordedMatches, Map<String, Object> results)
	{
		if (idParams.hint != null)
		{
			String hint = getHintText(targetView);
			if (hint == null || mismatchesPattern(hint, idParams.hint, regex == null ? null : regex.hint, languageCode))
			{
				logTargetMessage(name + " : Not matching: hint: Expected: " + idParams.hint + " Actual: " + hint, isTarget);
				recordedMatches.append("hint").append("=").append(idParams.hint).append(" ").append("[FAIL]").append("\n");

				putResult(results, "string.hint", "false");

				return true;
			}
			else
			{
				logTargetMessage(name + " : Matching Found: hint:  for " + idParams.hint, isTarget);
				recordedMatches.append("hint").append("=").append(idParams.hint).append(" ").append("[PASS]").append("\n");

				putResult(results, "string.hint", "true");
			}
		}

		return false;
	}

	/**
	 * Returns true on a mismatch; a missing content description is passed on as null to the regex
	 * matcher.
	 */
	public static boolean mismatchesContentDesc(String name, IdParams idParams, MatchProps regex, View targetView, boolean isTarget,
	                                       StringBuilder recordedMatches, Map<String, Object> results)
	{
		if (idParams.contentDesc != null)
		{
			if (!matchDescription(idParams.contentDesc, regex, targetView.getContentDescription()))
			{
				Logger.debug(name + " : Matching not Found: content desc for " + idParams.contentDesc);

				recordedMatches.append("contentDesc").append("=").append(idParams.contentDesc).append(" ").append("[FAIL]").append("\n");

				putResult(results, "string.content_desc", "false");

				return true;
			}
			else
			{
				logTargetMessage(name + " : Matching Found: content desc for " + idParams.contentDesc, isTarget);
				recordedMatches.append("contentDesc").append("=").append(idParams.contentDesc).append(" ").append("[PASS]").append("\n");

				putResult(results, "string.content_desc", "true");
			}
		}

		return false;
	}

	/**
	 * Returns true on a mismatch. The "Target: " prefix is built inline here, giving the same
	 * result as logTargetMessage.
	 */
	public static boolean mismatchesTag(String name, IdParams idParams, MatchProps regex, View targetView, boolean isTarget,
	                               StringBuilder recordedMatches, Map<String, Object> results)
	{
		if (idParams.tag != null)
		{

			Object tag = targetView.getTag();

			if (!matchTagValue(idParams.tag, tag, regex))
			{
				Logger.debug(name + " : Not Matching : tag for " + idParams.tag);

				recordedMatches.append("tag").append("=").append(idParams.tag).append(" ").append("[FAIL]").append("\n");

				putResult(results, "string.tag", "false");

				return true;
			}
			else
			{
				String message = name + " : Matching Found: tag for " + idParams.tag;

				if (isTarget)
				{
					message = "Target: " + message;
				}

				recordedMatches.append("tag").append("=").append(idParams.tag).append(" ").append("[PASS]").append("\n");

				Logger.debug(message);

				putResult(results, "string.tag", "true");
			}
		}

		return false;
	}

	/**
	 * Turns the view's CharSequence into a String, or null, so it can go through the same
	 * regex-with-fallback rule as ids and class names.
	 */
	public static boolean matchDescription(String description, MatchProps regex, CharSequence contentDescription)
	{
		return RegexUtils.matchesWithFallback(description, regex == null ? null : regex.contentDesc, contentDescription == null ? null : contentDescription.toString());
	}

	/**
	 * Steps are "P" for parent, "S<n>" for the sibling with index n, and "C<n>" for the child with
	 * index n. A null current means the walk is still at the anchor. For example, ["P","C2"] moves
	 * to the anchor's parent and then to that parent's child whose index is 2. A step matching
	 * none of these leaves current unchanged, and as the first step it ends the walk with null.
	 */
	public static ViewInfo findByPath(ViewInfo anchor, List<String> relationToTarget, ConfigRegistry configRegistry)
	{
		if (anchor == null)
		{
			return null;
		}

		if (relationToTarget == null || relationToTarget.isEmpty())
		{
			return anchor;
		}

		ViewInfo current = null;

		for (String path : relationToTarget)
		{
			if (path.equals("P"))
			{
				// If the parent lookup finds nothing, the walk ends with null rather than starting
				// again from the anchor.
				if (current == null)
				{
					// first parent step checks for null here
					current = configRegistry.get(anchor.getParentUuid());
					if (current == null)
					{
						return null;
					}
					continue;
				}
				else
				{
					// A later "P" that finds no parent sets current to null, and the check at the
					// bottom of the loop then ends the walk.
					current = configRegistry.get(current.getParentUuid());
				}
			}
			else if (path.startsWith("S"))
			{
				// The sibling is looked up among the children of the current position's parent, so
				// the result can be the starting view itself when its own index equals n.
				ViewInfo element;
				if (current == null)
				{
					element = configRegistry.get(anchor.getParentUuid());
				}
				else
				{
					element = configRegistry.get(current.getParentUuid());
				}

				// For example, "S" gives index 0 and "S3" gives 3.
				int index = parseIndex(path);

				if (index != -1)
				{
					current = findChildAt(element, index, configRegistry);
				}
			}
			else if (path.startsWith("C"))
			{
				ViewInfo element;
				if (current == null)
				{
					element = anchor;
				}
				else
				{
					element = current;
				}

				// A childless element ends the walk at once instead of leaving current in place.
				if (element.hasNoChildren())
				{
					return null;
				}

				List<ViewInfo> children = configRegistry.getAll(element.getChildUuids());
				// If the registry resolves no children, current is left as it was and the walk
				// goes on from the same view.
				if (children != null && children.size() > 0)
				{
					int index = parseIndex(path);

					if (index != -1)
					{
						current = findChildAt(element, index, configRegistry);
					}
				}
			}

			// Any step that leaves current null ends the walk, so a broken path never continues
			// from a stale position.
			if (current == null)
			{
				return null;
			}
		}

		return current;
	}

	/**
	 * Matches on each child's stored index field rather than its position in the resolved list;
	 * the first child with that index wins, and none gives null.
	 */
	public static ViewInfo findChildAt(ViewInfo parentView, int index, ConfigRegistry configRegistry)
	{
		if (parentView == null)
		{
			return null;
		}

		if (parentView.hasNoChildren())
		{
			return null;
		}

		List<ViewInfo> all = configRegistry.getAll(parentView.getChildUuids());
		for (ViewInfo viewInfo : all)
		{
			if (viewInfo.index == index)
			{
				return viewInfo;
			}
		}

		return null;
	}

	/**
	 * Any single-character step gives 0, so "C" means "C0" and "P" also yields 0. "S12" gives 12
	 * and "X5" gives -1. A non-numeric suffix makes Integer.parseInt throw NumberFormatException
	 * to the caller.
	 */
	public static int parseIndex(String step)
	{
		if (step == null)
		{
			return -1;
		}
		else if (step.length() == 1)
		{
			return 0;
		}
		else if (step.startsWith("S") || step.startsWith("C"))
		{
			return Integer.parseInt(step.substring(1));
		}

		return -1;
	}

	/**
	 * String tags go through the regex-with-fallback rule. Boolean tags compare with
	 * Boolean.parseBoolean, which is true only for "true" ignoring case, so an expected "yes"
	 * matches only a false tag. Integer tags need a parseable number, for example tag 5 with "5"
	 * gives true. Null and all other tag types give false.
	 */
	public static boolean matchTagValue(String expectedTag, Object tag, MatchProps matchProps)
	{
		if (tag instanceof String)
		{
			return RegexUtils.matchesWithFallback(expectedTag, matchProps == null ? null : matchProps.tag, (String) tag);
		}
		else if (tag instanceof Boolean)
		{
			return (Boolean) tag == Boolean.parseBoolean(expectedTag);
		}
		else if (tag instanceof Integer)
		{
			try
			{
				return (Integer) tag == Integer.parseInt(expectedTag);
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}

		return false;
	}

	/**
	 * Returns null for views that are not TextViews or that have no hint set.
	 */
	public static String getHintText(View view)
	{
		if (view instanceof TextView)
		{
			TextView textView = (TextView) view;

			CharSequence hint = textView.getHint();
			if (hint != null)
			{
				return hint.toString();
			}
		}

		return null;
	}

	/**
	 * Text that is non-empty is returned untrimmed; empty text falls back to the hint, for example
	 * an empty EditText with hint "Email" returns "Email", and non-TextViews give null.
	 */
	public static String getDisplayText(View view)
	{
		if (view instanceof TextView)
		{
			TextView textView = (TextView) view;

			CharSequence text = textView.getText();
			if (text != null && text.length() > 0)
			{
				return text.toString();
			}
		}

		return getHintText(view);
	}

	/**
	 * Only a plain ColorDrawable background gives a colour; any other drawable, or none, gives
	 * null. The packed ARGB int is split into channels, for example 0x80FF0000 gives r 255, g 0, b
	 * 0, a 128.
	 */
	public static RgbaColor getBackgroundColor(View view)
	{
		if (view == null)
		{
			return null;
		}

		Drawable bgDrawable = view.getBackground();

		if (bgDrawable == null)
		{
			return null;
		}

		if (bgDrawable instanceof ColorDrawable)
		{
			ColorDrawable colorDrawable = (ColorDrawable) bgDrawable;

			int color = colorDrawable.getColor();
			int r = Color.red(color);
			int g = Color.green(color);
			int b = Color.blue(color);
			int a = Color.alpha(color);

			return new RgbaColor(r, g, b, a);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Non-String tags, including a null tag, give null, so only String tags can be compared by
	 * name.
	 */
	public static String getViewTag(View view)
	{
		Object tag = view.getTag();
		if (tag instanceof String)
		{
			return tag.toString();
		}

		return null;
	}

	/**
	 * A view counts here when its String tag is exactly "LeapView" or its canonical class name
	 * starts with the "is.leap.android.aui" package prefix; a class with a null canonical name
	 * only counts through the tag.
	 */
	public static boolean isLeapView(View view)
	{
		if (view == null)
		{
			return false;
		}

		String tag = getViewTag(view);
		if ("LeapView".equals(tag))
		{
			return true;
		}

		String className = view.getClass().getCanonicalName();

		if (className != null && className.startsWith("is.leap.android.aui"))
		{
			return true;
		}

		return false;
	}

	/**
	 * True only for a group with no children that takes no click, long click or focus; a null
	 * group is reported as not empty.
	 */
	public static boolean isEmptyGroup(ViewGroup parent)
	{
		if (parent == null)
		{
			return false;
		}

		return parent.getChildCount() == 0 && !parent.isClickable() && !parent.isFocusable() && !parent.isLongClickable();
	}

	/**
	 * Depth-first, pre-order search returning the first view whose canonical class name equals
	 * className. The root is tested without filters, but a child is skipped, with its whole
	 * subtree, when it is null, fully transparent, not VISIBLE, a Leap view, or an empty
	 * non-interactive group. That skip holds even when the empty group's own class would match.
	 */
	public static View findViewByClassName(View root, String className)
	{
		if (root == null)
		{
			return null;
		}

		if (className.equals(root.getClass().getCanonicalName()))
		{
			return root;
		}

		if (root instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup) root;

			for (int i = 0; i < vg.getChildCount(); i++)
			{
				View child = vg.getChildAt(i);
				if (child == null)
				{
					continue;
				}

				if (child.getAlpha() <= 0.0f)
				{
					continue;
				}

				if (child.getVisibility() != View.VISIBLE)
				{
					continue;
				}

				if (isLeapView(child))
				{
					continue;
				}

				if (child instanceof ViewGroup && isEmptyGroup((ViewGroup) child))
				{
					continue;
				}

				View result = findViewByClassName(child, className);
				if (result != null)
				{
					return result;
				}
			}
		}

		return null;
	}
}
