/*
 * Runs a calculator's key-driven state machine on decimal numbers held as strings. onKey (or
 * input) handles operators and commands, and enterValue handles digits and editing keys; both
 * update display, accumulator, pendingOp, memory and the "@" factor kept in buffer. applyToken
 * does all arithmetic on BigDecimal values parsed from those strings, carrying divisions to 80
 * decimal places. checkOverflow moves the engine into a sticky overflow or error state when the
 * integer part passes 20 digits. Formatting methods render display and buffer through the
 * activity's settings. MainActivity owns the step list and receives each recorded command with a
 * pre-command copy, and saveState/restore round-trip the fields through a PackedList string.
 */
package jp.garririx.AtCalculator;

import android.content.res.Configuration;

import java.math.BigDecimal;

import app.storage.DecimalUtils;

public class CalculatorEngine
{
    /**
     * StateTotal means an operator or result was just applied and StateInp means a value is being
     * entered. StateError and StateOver are sticky: setState ignores changes while in them, and
     * only a forced setStateChecked (from clear) or loadState leaves them.
     */
    public static enum CalcState
    {
        StateTotal,
        StateInp,
        StateOver,
        StateError,
    };

    /**
     * All resets the total, operator, entry and repeat data; Inp resets only the entry and the "@"
     * factor. Neither touches memory.
     */
    public static enum ClearMode
    {
        All,
        Inp,
    };

    /**
     * Supplies settings, the step list, the screen configuration and message strings, and receives
     * recorded history through inputKey and applyOperation.
     */
    private MainActivity activity;
    /**
     * Running total, stored as a plain decimal string; commitTotal copies display into it after
     * most operations.
     */
    public String accumulator;
    /**
     * Memory register; when it is empty, MR, MRC and MC do nothing and are not recorded.
     */
    public String memory;
    /**
     * Operator waiting for its right-hand operand: one of + - × ÷, or empty when none is pending.
     */
    public String pendingOp;
    public String display;
    /**
     * Second factor typed after "@"; while non-empty, multiplyPending uses display × buffer as the
     * operand.
     */
    public String buffer;
    /**
     * Operator and operand kept for repeating a calculation with "=" or "%"; setLastOp keeps the
     * left factor for × and the current operand for other operators.
     */
    public String lastOp;
    public String lastResult;
    public CalcState state;
    /**
     * When true, the next digit starts a new number instead of being appended to display.
     */
    public boolean replaceDisplay;
    /**
     * True once a value has been typed since the last recorded step; onKey then records that value
     * as its own token before the command.
     */
    public boolean entered;
    /**
     * When set, enterValue clamps entries to 10000 and at most five significant digits. It is
     * neither saved nor copied.
     */
    public boolean limitEntry;
    public boolean justOperated;

    /**
     * reset empties every field, then clear(All) sets total and display to "0" through a forced
     * state change, so a new engine starts at 0 in StateTotal with empty memory.
     */
    public CalculatorEngine(MainActivity activity)
    {
        this.accumulator = "";
        this.memory = "";
        this.pendingOp = "";
        this.display = "";
        this.buffer = "";
        this.lastOp = "";
        this.lastResult = "";
        this.state = CalcState.StateTotal;
        this.replaceDisplay = false;
        this.entered = false;
        this.limitEntry = false;
        this.justOperated = false;
        this.activity = activity;
        this.reset();
        this.clear(ClearMode.All);
    }

    /** 直前のキーと同じトークンか判定する。 */
    private boolean lastTokenIs(String command)
    {
        if (!this.activity.stepList.hasItems()) return false;
        return this.activity.stepList.getLastItem().text.equals(command);
    }

    /**
     * A string that is null, empty or not exactly 11 entries yields a fresh engine at 0.
     */
    public static CalculatorEngine restore(MainActivity activity, String state)
    {
        return new CalculatorEngine(activity).loadState(state);
    }

    private void setPendingOp(String operator)
    {
        // Clearing buffer here keeps an "@" factor from carrying over into the next operand.
        this.pendingOp = operator;
        this.buffer = "";
    }

    private void setLastOp(String operator)
    {
        this.lastOp = operator;
        // With ×, the left factor is kept so a repeated "=" multiplies by it again; otherwise the
        // right operand is kept. For example, 2 + 3 stores "+" and "3".
        this.lastResult = operator.equals("×") ? this.accumulator : this.multiplyPending();
    }

    private String joinParts(String left, String right)
    {
        if (left.equals(""))
        {
            return right;
        }
        if (right.equals(""))
        {
            return left;
        }
        // In portrait, the history shows the total and the operator line on two lines; otherwise
        // they are joined on one line.
        if (this.activity.currentConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            return left + "\n" + right;
        }
        return left + right;
    }

    private void normalizeEntry(String command)
    {
        String display = this.display;
        // Cents-style entry applies only when the digit setting is -2, while a whole number is
        // being typed (StateInp) and display has no decimal point yet.
        if (display.equals("") || this.activity.settings.digitCount != -2 || DecimalUtils.isDecimal(display) || this.state != CalculatorEngine.CalcState.StateInp)
        {
            return;
        }
        if (DecimalUtils.contains(command, new String[] {"@", "RT", "%", "MC", "SIGN", "BS", "ACLR", ".", "CLR"}))
        {
            return;
        }
        if (this.activity.stepList.hasItems() && this.activity.stepList.getLastItem().text.equals("RT"))
        {
            return;
        }
        // The conversion applies only inside an additive chain: a pending + or -, or no pending
        // operator when the key is +, - or =. So "500 ×" keeps 500 whole.
        boolean isAddChain = isAdditiveOp(this.pendingOp) || this.pendingOp.equals("") && (isAdditiveOp(command) || command.equals("="));
        if (!isAddChain)
        {
            return;
        }
        // Examples: "12345" becomes "123.45", "12" becomes "0.12" and "-5" becomes "-0.05". The
        // sign is removed first so it never counts as a digit.
        boolean negative = DecimalUtils.isNegative(display);
        display = negative ? DecimalUtils.suffixFrom(display, 1) : display;
        int digits = display.length();
        String next;
        if (digits > 2)
        {
            // Insert a decimal point two digits from the right
            String reversed = DecimalUtils.reverse(display);
            next = DecimalUtils.reverse(DecimalUtils.prefix(reversed, 2) + "." + DecimalUtils.suffixFrom(reversed, 2));
        }
        else
        {
            // One digit needs a padding zero, so "7" becomes "0.07", while two digits go straight
            // after "0.".
            String padded = digits == 1 ? "0" : "";
            next = "0." + padded + display;
        }
        this.display = (negative ? "-" : "") + next;
    }

    private void commitTotal()
    {
        // The result in display becomes the new running total, and the "@" factor is dropped so it
        // is not applied again.
        this.accumulator = this.display;
        this.buffer = "";
    }

    private String normalizeNumber(String text)
    {
        // If the text is not numeric or too large, checkOverflow has already set the error or
        // overflow state, and the text is returned untouched.
        if (this.checkOverflow(text))
        {
            return text;
        }
        // Rounds to the configured digits and mode, then drops trailing zeros. For example,
        // "1.005" with two digits and the half-up mode gives "1.01".
        return DecimalUtils.stripTrailingZeros(this.toDisplayString(DecimalUtils.parseDecimal(text).stripTrailingZeros()));
    }

    private String formatForDisplay(String value)
    {
        if (value.equals(""))
        {
            value = "0";
        }
        String[] parts = DecimalUtils.splitDecimal(value);
        boolean isDecimal = DecimalUtils.isDecimal(value);
        boolean isZero = DecimalUtils.isZero(value);
        // An integer part longer than 20 significant digits is returned as is, with no padding.
        if (DecimalUtils.significantLength(parts[0]) > 20)
        {
            return value;
        }
        if (isDecimal || !isZero)
        {
            int digitCount = this.activity.settings.digitCount;
            if (digitCount != -2)
            {
                // For 0 to 4 digits the fraction is padded from "00000", which has enough zeros
                // for four places. For example, "1.5" with 3 digits first becomes "1.500".
                if (digitCount == 0 || digitCount == 1 || digitCount == 2 || digitCount == 3 || digitCount == 4)
                {
                    int missing = digitCount - parts[1].length();
                    if (missing > 0)
                    {
                        parts[1] = parts[1] + "00000".substring(0, missing);
                    }
                }
            }
            else
            {
                // With the -2 setting the fraction is always shown with at least two places, so
                // "5.5" becomes "5.50".
                int missing = 2 - parts[1].length();
                if (missing > 0)
                {
                    parts[1] = parts[1] + "000".substring(0, missing);
                }
            }
            value = parts[0] + (parts[1].length() > 0 ? "." + parts[1] : "");
            // Outside the -2 setting the padding is stripped again, so only -2 keeps trailing
            // zeros on screen.
            if (this.activity.settings.digitCount != -2)
            {
                value = DecimalUtils.stripTrailingZeros(value);
            }
        }
        return DecimalUtils.truncateTo(value, 20);
    }

    /** 整数部を右から区切り文字で桁区切りする。 */
    private String groupDigits(String value, int leadGroupSize, int groupSize, String separator)
    {
        // The digits are reversed so that groups are cut from the right. With leadGroupSize 3,
        // groupSize 2 and ",", "1234567" becomes "7654321", then "765,43,21", then "12,34,567".
        // The sign is removed first and put back at the end.
        boolean negative = DecimalUtils.prefix(value, 1).equals("-");
        String reversed = DecimalUtils.reverse(negative ? DecimalUtils.suffixFrom(value, 1) : value);
        String grouped = DecimalUtils.prefix(reversed, leadGroupSize);
        for (String rest = DecimalUtils.suffixFrom(reversed, leadGroupSize); rest.length() > 0; rest = DecimalUtils.suffixFrom(rest, groupSize))
        {
            grouped = grouped + separator + DecimalUtils.prefix(rest, groupSize);
        }
        return (negative ? "-" : "") + DecimalUtils.reverse(grouped);
    }

    private String formatValue(String value, boolean hideZeroFraction)
    {
        return this.formatValue(value, hideZeroFraction, true);
    }

    private String formatValue(String value, boolean hideZeroFraction, boolean includeGrouping)
    {
        // Error and overflow replace the value with their message, whatever the value is.
        if (this.state == CalcState.StateError)
        {
            return this.activity.getString(R.string.msgError);
        }
        if (this.state == CalcState.StateOver)
        {
            return this.activity.getString(R.string.msgOverflow);
        }
        // An empty value is shown as 0 and is cut to 20 characters.
        String truncated = DecimalUtils.truncateTo(value.equals("") ? "0" : value, 20);
        String overflow = this.state == CalcState.StateOver ? this.activity.getString(R.string.msgOverflow) : "";
        String[] parts = new String[]
        {
            truncated, ""
        };
        boolean isDecimal = DecimalUtils.isDecimal(truncated);
        if (isDecimal)
        {
            parts = DecimalUtils.splitDecimal(truncated);
        }
        // An all-zero fraction is hidden on request, so "1234.00" prints as "1,234" with 3-digit
        // grouping and "," as the separator.
        if (hideZeroFraction && DecimalUtils.isAllZeros(parts[1]))
        {
            parts[1] = "";
            isDecimal = false;
        }
        String grouped = includeGrouping ? this.formatGrouped(parts[0]) : parts[0];
        // The settings' decimal separator replaces "." in the output.
        return overflow + grouped + (isDecimal ? this.activity.settings.getDecimalSeparator() + parts[1] : "");
    }

    private boolean checkOverflow(String value)
    {
        // Both checks set a sticky state and return true; because setState never overrides an
        // existing error or overflow, the first one set stays in place.
        if (!DecimalUtils.isNumeric(value))
        {
            this.setState(CalculatorEngine.CalcState.StateError, false);
            return true;
        }
        if (!isWithinLimit(DecimalUtils.integerPart(value)))
        {
            this.setState(CalculatorEngine.CalcState.StateOver, false);
            return true;
        }
        return false;
    }

    private boolean isWithinLimit(String digits)
    {
        // The 20-digit limit is shared by typing (isWithinLimit) and by results (checkOverflow).
        return DecimalUtils.fitsPrecision(digits, 20);
    }

    private String toDisplayString(BigDecimal decimal)
    {
        return this.formatDecimal(decimal, this.activity.settings.roundingMode, this.activity.settings.digitCount);
    }

    private String formatDecimal(BigDecimal decimal, int roundingMode, int digitCount)
    {
        // roundingMode is an index into this table, whose values go to the int form of
        // BigDecimal.setScale: ROUND_UP (0), ROUND_HALF_UP (4) and ROUND_DOWN (1). An index
        // outside 0 to 2 throws.
        int[] modes = new int[]
        {
            0,
            4,
            1
        };
        int mode = modes[roundingMode];
        BigDecimal formatted;
        switch (digitCount)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // The settings 0 to 4 fix the scale. For example, 2.675 with index 0 and 1 digit
                // rounds up to 2.7.
                formatted = decimal.setScale(digitCount, mode);
                break;
            case -2:
                formatted = decimal.setScale(2, mode);
                break;
            default:
                // Any other digit setting keeps full precision and only strips trailing zeros.
                formatted = decimal.stripTrailingZeros();
                break;
        }
        // toPlainString avoids exponent form, so a stripped 1E+3 still prints as "1000".
        return formatted.toPlainString();
    }

    public static boolean isAnyOf(CalcState state, CalcState[] states)
    {
        // A null state or a null array gives false.
        if (state != null && states != null)
        {
            for (int index = 0; index < states.length; index++)
            {
                if (state == states[index])
                {
                    return true;
                }
            }
        }
        return false;
    }

    private String formatWithTaxSettings(BigDecimal decimal)
    {
        // Tax amounts use their own rounding index and digit count rather than the display
        // settings.
        return formatDecimal(decimal, this.activity.settings.getTaxRounding(), this.activity.settings.getTaxDigit());
    }

    /**
     * True when + or - was pressed right after "%", judged from the step list's second-to-last
     * entry. For example, 200 × 10 % + = makes "%" show 20 and keep 200 in lastResult, and "="
     * then restores the total to 200 and adds 20 to give 220.
     */
    private boolean isPercentChain()
    {
        if (this.state == CalcState.StateTotal && isAdditiveOp(this.pendingOp))
        {
            if (this.activity.stepList.size() >= 2 && this.activity.stepList.get(this.activity.stepList.size() - 2).text.equals("%"))
            {
                return true;
            }
        }
        return false;
    }

    private void applyOperator(String operator)
    {
        this.applyToken(operator, "");
    }

    private void applyToken(String command, String operand)
    {
        // accumulator is the left operand and multiplyPending is the right one, so an "@" factor
        // is applied before any operator.
        final BigDecimal totalValue = DecimalUtils.parseDecimal(this.accumulator);
        final BigDecimal inputValue = DecimalUtils.parseDecimal(this.multiplyPending());
        BigDecimal result;
        switch (command)
        {
            case "INPBUF":
                this.display = operand;
                return;
            // With no pending operator, the current operand simply becomes the total.
            case "":
                this.display = this.multiplyPending();
                this.commitTotal();
                this.setState(CalcState.StateTotal, false);
                return;
            case "%":
                String value = this.pendingOp;
                switch (value)
                {
                    case "+":
                    case "-":
                    {
                        // A "%" after + or - in StateTotal leaves the total's value as it was,
                        // only normalized.
                        if (this.state == CalcState.StateTotal)
                        {
                            result = totalValue.multiply(DecimalUtils.fromInt(100))
                                    .divide(DecimalUtils.fromInt(100), 80, BigDecimal.ROUND_DOWN);
                            this.display = normalizeNumber(result.toPlainString());
                            break;
                        }
                        // Adds or removes a percentage of the total: total 200 with 10 gives 200 ×
                        // 110 / 100 = 220 for "+" and 180 for "-".
                        BigDecimal signedRate = value.equals("+") ? inputValue : inputValue.negate();
                        result = totalValue.multiply(signedRate.add(DecimalUtils.fromInt(100)))
                                .divide(DecimalUtils.fromInt(100), 80, BigDecimal.ROUND_DOWN);
                        this.display = normalizeNumber(result.toPlainString());
                        break;
                    }
                    case "×":
                    {
                        // Gives input percent of the total: 200 × 10 / 100 = 20.
                        result = totalValue.multiply(inputValue)
                                .divide(DecimalUtils.fromInt(100), 80, BigDecimal.ROUND_DOWN);
                        this.display = normalizeNumber(result.toPlainString());
                        break;
                    }
                    case "÷":
                    {
                        if (inputValue.compareTo(BigDecimal.ZERO) == 0)
                        {
                            this.setState(CalculatorEngine.CalcState.StateError, false);
                            this.commitTotal();
                            return;
                        }
                        // Gives the total as a percentage of the input: 50 over 200 gives 25.
                        result = totalValue.divide(inputValue, 80, BigDecimal.ROUND_DOWN)
                                .multiply(DecimalUtils.fromInt(100));
                        this.display = normalizeNumber(result.toPlainString());
                        break;
                    }
                    // With no operator pending, "%" only commits the current value.
                    default:
                    {
                        this.commitTotal();
                        return;
                    }
                }
                break;
            case "+":
            {
                // When no number was typed after the operator (StateTotal), the operand alone is
                // the result.
                result = this.state == CalcState.StateInp ? totalValue.add(inputValue) : inputValue;
                this.display = result.toPlainString();
                break;
            }
            case "-":
            {
                // In StateTotal the operand is negated, so "5 - =" gives -5.
                result = this.state == CalcState.StateInp ? totalValue.subtract(inputValue) : inputValue.negate();
                this.display = result.toPlainString();
                break;
            }
            case "×":
            {
                // In StateTotal the total is squared, so "3 × =" gives 9.
                result = totalValue.multiply(this.state == CalcState.StateTotal ? totalValue : inputValue);
                this.display = result.toPlainString();
                break;
            }
            case "÷":
            {
                if (inputValue.compareTo(BigDecimal.ZERO) == 0)
                {
                    this.setState(CalculatorEngine.CalcState.StateError, false);
                    return;
                }
                // In StateTotal the reciprocal of the operand is taken, so "4 ÷ =" gives 0.25.
                // Quotients keep 80 places, rounded down, and normalizeNumber rounds them for
                // display at "=".
                result = this.state == CalcState.StateInp ? totalValue.divide(inputValue, 80, BigDecimal.ROUND_DOWN) : BigDecimal.ONE.divide(inputValue, 80, BigDecimal.ROUND_DOWN);
                this.display = result.toPlainString();
                break;
            }
            case "=":
            {
                // The pending operator is applied first, then the result is rounded to the display
                // settings.
                if (!this.pendingOp.equals(""))
                {
                    this.applyOperator(this.pendingOp);
                }
                if (this.state != CalculatorEngine.CalcState.StateError)
                {
                    this.display = this.normalizeNumber(this.multiplyPending());
                    break;
                }
                return;
            }
            case "@":
            {
                // The display moves into buffer and display is emptied, ready for the "@" factor;
                // this returns before commitTotal.
                this.buffer = this.display;
                this.display = "";
                return;
            }
            case "M+":
            {
                // The old memory is read first, then the calculation is finished as with "=" and
                // its result is added to memory; a memory beyond 20 digits puts the engine into
                // overflow.
                result = DecimalUtils.parseDecimal(this.memory);
                this.applyOperator("=");
                if (this.state != CalculatorEngine.CalcState.StateError)
                {
                    BigDecimal adding = DecimalUtils.parseDecimal(this.display);
                    result = result.add(adding);
                    this.memory = result.toPlainString();
                    this.checkOverflow(this.memory);
                    return;
                }
                this.checkOverflow(this.memory);
                return;
            }
            case "M-":
            {
                result = DecimalUtils.parseDecimal(this.memory);
                this.applyOperator("=");
                if (this.state != CalculatorEngine.CalcState.StateError)
                {
                    BigDecimal subtracting = DecimalUtils.parseDecimal(this.display);
                    result = result.subtract(subtracting);
                    this.memory = result.toPlainString();
                    this.checkOverflow(this.memory);
                    return;
                }
                this.checkOverflow(this.memory);
                return;
            }
            case "MC":
            {
                this.memory = "";
                return;
            }
            case "MR":
            {
                // The recalled value becomes the operand without being committed, so it can
                // complete a pending operation.
                this.display = this.memory;
                return;
            }
            case "RT":
            {
                if (inputValue.compareTo(BigDecimal.ZERO) < 0)
                {
                    this.setState(CalculatorEngine.CalcState.StateError, false);
                    return;
                }
                // The root is taken of the operand (display × buffer), to 80 places, and a
                // negative operand is an error.
                result = DecimalUtils.sqrt(inputValue, 80).stripTrailingZeros();
                this.display = result.toPlainString();
                this.buffer = "";
                return;
            }
            case "+TAX":
            {
                BigDecimal rate = DecimalUtils.parseDecimal(this.activity.settings.getTaxRate());
                // With a rate of "10", 1000 gives a tax of 100 and a result of 1100, after the tax
                // is rounded by the tax settings.
                BigDecimal taxAmount = inputValue.multiply(rate).divide(DecimalUtils.fromInt(100), 80, BigDecimal.ROUND_DOWN);
                taxAmount = DecimalUtils.parseDecimal(this.formatWithTaxSettings(taxAmount));
                result = inputValue.add(taxAmount);
                this.display = result.toPlainString();
                this.buffer = "";
                return;
            }
            case "-TAX":
            {
                BigDecimal rate = DecimalUtils.parseDecimal(this.activity.settings.getTaxRate());
                // The net amount is backed out of a tax-inclusive price. With rate 8 and 1000, the
                // net is 925.925…, the tax is 74.07…, and if the tax settings round down to 0
                // digits the result is 1000 − 74 = 926.
                BigDecimal netAmount = inputValue.divide(rate.add(DecimalUtils.fromInt(100)), 80, BigDecimal.ROUND_DOWN).multiply(DecimalUtils.fromInt(100));
                BigDecimal taxAmount = inputValue.subtract(netAmount);
                result = inputValue.subtract(DecimalUtils.parseDecimal(this.formatWithTaxSettings(taxAmount)));
                this.display = result.toPlainString();
                this.buffer = "";
                return;
            }
            case "ATBUF":
            {
                this.buffer = operand;
                return;
            }
            case "JOSUU":
            {
                // This path runs when "=" follows a new entry with no operator pending. For ×, the
                // kept factor multiplies the new entry, so after 3 × 4 =, typing 5 and "=" gives
                // 15.
                if (this.lastOp.equals("×"))
                {
                    this.accumulator = this.lastResult;
                    this.setState(CalculatorEngine.CalcState.StateInp, true);
                    this.applyOperator(this.lastOp);
                    this.applyOperator("=");
                    return;
                }
                // For other operators the new entry becomes the total and the kept operand is
                // applied to it, so after 10 - 3 =, typing 20 and "=" gives 17.
                this.applyOperator("");
                // Continue as a repeated power calculation
                this.display = this.lastResult;
                this.setState(CalculatorEngine.CalcState.StateInp, true);
                this.applyOperator(this.lastOp);
                this.applyOperator("=");
                return;
            }
            case "TOTAL":
            {
                this.accumulator = operand;
                return;
            }
            case "BEKIJOU":
            {
                // Repeats the last operation on the shown result: 2 + 3 = = gives 8, and 3 × 4 = =
                // gives 36 because the kept factor is 3.
                this.display = this.lastResult;
                this.setState(CalculatorEngine.CalcState.StateInp, true);
                this.applyOperator(this.lastOp);
                this.applyOperator("=");
                return;
            }
            case "FUKURI":
            {
                // "%" after a finished × or ÷ reuses that calculation. After 3 × 4 =, "%" computes
                // 3 × 12 / 100 = 0.36. Other operators do nothing.
                switch (this.lastOp)
                {
                    case "×":
                        this.display = this.accumulator;
                        this.accumulator = this.lastResult;
                        break;
                    case "÷":
                        this.display = this.lastResult;
                        break;
                    default:
                        return;
                }
                this.pendingOp = this.lastOp;
                this.applyOperator("%");
                return;
            }
            default:
            {
                // Unknown commands change nothing and skip commitTotal.
                return;
            }
        }
        // Every branch that ends with break reaches this point, so its result becomes the new
        // total.
        this.commitTotal();
    }

    public static boolean isArithmeticOp(String command)
    {
        return DecimalUtils.contains(command, new String[] {"+", "-", "×", "÷"});
    }

    public static boolean isAdditiveOp(String command)
    {
        return DecimalUtils.contains(command, new String[] {"+", "-"});
    }

    public String getDisplay()
    {
        // Each part is padded to the digit setting, then shown without grouping and joined by the
        // settings around "@".
        String main = this.formatForDisplay(this.display);
        String sub = this.buffer.equals("") ? "" : this.formatForDisplay(this.buffer);
        return this.formatPair(main, sub);
    }

    public String formatSplit(String ratio)
    {
        // The two sides of the ratio come from DecimalUtils.splitRatio and are formatted like
        // display and buffer.
        String[] parts = DecimalUtils.splitRatio(ratio);
        return formatPair(parts[0], parts[1]);
    }

    public String formatPair(String main, String sub)
    {
        String left = formatValue(main, true, false);
        String right = sub.equals("") ? "" : formatValue(sub, true, false);
        return this.activity.settings.joinWithAt(left, right);
    }

    public CalculatorEngine loadState(String encoded)
    {
        // Only a string of exactly 11 packed entries is read; anything else leaves the engine as
        // it was.
        if (encoded != null && !encoded.equals(""))
        {
            PackedList bundle = PackedList.parse(encoded);
            if (bundle.size() == 11)
            {
                // Entries are read in the order saveState writes them: the first by index, the
                // rest in sequence, so both methods must change together.
                this.accumulator = bundle.getStringAt(0);
                this.memory = bundle.nextString();
                this.pendingOp = bundle.nextString();
                this.display = bundle.nextString();
                this.buffer = bundle.nextString();
                this.lastOp = bundle.nextString();
                this.lastResult = bundle.nextString();
                this.state = bundle.nextEnum(CalcState.class);
                this.replaceDisplay = bundle.nextBoolean();
                this.entered = bundle.nextBoolean();
                this.justOperated = bundle.nextBoolean();
            }
        }
        return this;
    }

    public String getFormattedDisplay()
    {
        // Same as getDisplay, but the integer parts get digit grouping.
        String main = this.formatForDisplay(this.display);
        String sub = this.buffer.equals("") ? "" : this.formatForDisplay(this.buffer);
        return this.formatGroupedPair(main, sub);
    }

    public String formatGroupedSplit(String ratio)
    {
        String[] parts = DecimalUtils.splitRatio(ratio);
        return formatGroupedPair(parts[0], parts[1]);
    }

    public String formatGroupedPair(String main, String sub)
    {
        String left = formatValue(main, true);
        String right = sub.equals("") ? "" : formatValue(sub, true);
        return this.activity.settings.joinWithAt(left, right);
    }

    public void setState(CalcState nextState, boolean replaceDisplay)
    {
        this.setStateChecked(nextState, replaceDisplay, false);
    }

    public void setStateChecked(CalcState nextState, boolean replaceDisplay, boolean force)
    {
        // Unless forced, an error or overflow state can't be replaced, and replaceDisplay is left
        // as it was too.
        if (!force && isAnyOf(this.state, new CalcState[]
        {
            CalcState.StateError,
            CalcState.StateOver
        }))
        {
            return;
        }
        this.state = nextState;
        this.replaceDisplay = replaceDisplay;
    }

    public void input(String command)
    {
        // Every key sent this way is recorded in the history.
        this.onKey(command, true);
    }

    public void onKey(String command, boolean pushHistory)
    {
        // In error only ACLR and STEPBACK get past this point; overflow also lets CLR and BS
        // through.
        if (this.state == CalcState.StateError && !DecimalUtils.contains(command, new String[] {"ACLR", "STEPBACK"}))
        {
            return;
        }
        if (this.state == CalcState.StateOver && !DecimalUtils.contains(command, new String[] {"ACLR", "CLR", "BS", "STEPBACK"}))
        {
            return;
        }
        // The cents conversion runs before the snapshot, so the recorded step and the copy already
        // hold the converted value.
        this.normalizeEntry(command);
        // The typed token, the entered flag and a full copy are taken before the command changes
        // them; the copy goes to the activity with the command.
        final boolean previousEntered = this.entered;
        final String previousToken = this.getCurrentToken();
        final CalculatorEngine snapshot = this.copy();
        switch (command)
        {
            case "-TAX":
            {
                this.applyOperator("-TAX");
                // Clearing the repeat operator stops a later "=" from repeating an older
                // calculation against the tax result.
                this.setLastOp("");
                this.setState(CalculatorEngine.CalcState.StateInp, true);
                this.justOperated = true;
                break;
            }
            case "+TAX":
            {
                this.applyOperator("+TAX");
                this.setLastOp("");
                this.setState(CalculatorEngine.CalcState.StateInp, true);
                this.justOperated = true;
                break;
            }
            case "RT":
            {
                this.applyOperator(command);
                // The root stays an entry (StateInp), so it can serve as the operand of a pending
                // operator.
                this.setState(CalculatorEngine.CalcState.StateInp, true);
                this.justOperated = true;
                break;
            }
            case "MR":
            {
                // A second MR in a row, or an MR with empty memory, is not recorded.
                if (this.memory.equals("") || this.lastTokenIs("MR"))
                {
                    pushHistory = false;
                }
                else
                {
                    this.applyOperator("MR");
                    this.setState(CalculatorEngine.CalcState.StateInp, true);
                }
                break;
            }
            case "MRC":
            {
                if (this.memory.equals(""))
                {
                    pushHistory = false;
                }
                else if (this.lastTokenIs("MR"))
                {
                    command = "MC";
                    this.applyOperator(command);
                }
                else if (!this.lastTokenIs("MR"))
                {
                    // Recorded as MR, so that a second MRC finds the recall.
                    command = "MR";
                    this.applyOperator(command);
                    this.setState(CalculatorEngine.CalcState.StateInp, true);
                }
                else
                {
                    pushHistory = false;
                }
                break;
            }
            case "CLR":
            {
                this.clear(CalculatorEngine.ClearMode.Inp);
                // CLR is recorded only when steps exist and the last one isn't an arithmetic
                // operator.
                pushHistory = this.activity.stepList.hasItems() && pushHistory && !isArithmeticOp(this.activity.stepList.getLastItem().text);
                break;
            }
            case "MC":
            {
                if (this.memory.equals(""))
                {
                    pushHistory = false;
                }
                else
                {
                    this.applyOperator(command);
                }
                break;
            }
            case "M-":
            {
                // After "%" and then + or -, the total is restored from lastResult first, as for
                // "=".
                if (this.isPercentChain())
                {
                    this.accumulator = this.lastResult;
                    this.setState(CalculatorEngine.CalcState.StateInp, true);
                }
                this.applyOperator(command);
                this.setPendingOp("");
                this.setState(CalculatorEngine.CalcState.StateTotal, true);
                break;
            }
            case "M+":
            {
                if (this.isPercentChain())
                {
                    this.accumulator = this.lastResult;
                    this.setState(CalculatorEngine.CalcState.StateInp, true);
                }
                this.applyOperator(command);
                this.setPendingOp("");
                this.setState(CalculatorEngine.CalcState.StateTotal, true);
                break;
            }
            case "=":
            {
                // With no operator pending but a kept one, "=" repeats the calculation: JOSUU if a
                // new number was typed, BEKIJOU otherwise.
                if (this.pendingOp.equals("") && !this.lastOp.equals(""))
                {
                    String repeatOp = this.state == CalculatorEngine.CalcState.StateInp ? "JOSUU" : "BEKIJOU";
                    this.applyOperator(repeatOp);
                }
                else
                {
                    if (this.isPercentChain())
                    {
                        this.accumulator = this.lastResult;
                        this.setState(CalculatorEngine.CalcState.StateInp, true);
                    }
                    this.setLastOp(this.pendingOp);
                    this.applyOperator(command);
                    this.setPendingOp("");
                }
                this.setState(CalculatorEngine.CalcState.StateTotal, true);
                this.justOperated = false;
                break;
            }
            case "%":
            {
                // In StateTotal "%" reuses the finished calculation. Otherwise it stores the base,
                // which is the display for ÷ and the total for other operators, so that a
                // following + or - can add the percentage to it.
                if (this.state == CalculatorEngine.CalcState.StateTotal)
                {
                    this.applyOperator("FUKURI");
                }
                else
                {
                    this.setLastOp("");
                    final String s = this.pendingOp.equals("÷") ? this.display : this.accumulator;
                    this.lastResult = s;
                    this.applyOperator(command);
                }
                this.setPendingOp("");
                this.setState(CalculatorEngine.CalcState.StateTotal, true);
                this.justOperated = false;
                break;
            }
            case "+":
            case "-":
            case "×":
            case "÷":
            {
                // Operators chain from left to right with no precedence: in "2 + 3 ×", 2 + 3 is
                // evaluated first. Pressing a second operator in StateTotal only replaces the
                // pending one.
                if (this.state != CalculatorEngine.CalcState.StateTotal)
                {
                    this.applyOperator(this.pendingOp);
                }
                this.setPendingOp(command);
                this.setState(CalculatorEngine.CalcState.StateTotal, true);
                this.justOperated = true;
                break;
            }
        }
        // Each command's result is checked against the 20-digit limit, and a resulting error or
        // overflow clears justOperated.
        this.checkOverflow(this.display);
        if (this.state == CalculatorEngine.CalcState.StateError || this.state == CalculatorEngine.CalcState.StateOver)
        {
            this.justOperated = false;
        }
        if (pushHistory)
        {
            // A value typed since the last step is recorded as its own token before the command.
            if (previousEntered)
            {
                this.activity.inputKey(previousToken);
            }
            this.entered = false;
            this.activity.applyOperation(command, snapshot);
        }
    }

    public void enterValue(String key)
    {
        // Like onKey, an error ignores value keys until it is cleared.
        if (this.state == CalcState.StateError)
        {
            return;
        }
        String localDisplay = this.display;
        final boolean replaceDisplay = this.replaceDisplay;
        String nextDisplay = "0";
        switch (key)
        {
            case "0":
            case "1":
            case "2":
            case "3":
            case "4":
            case "5":
            case "6":
            case "7":
            case "8":
            case "9":
            case ".":
            case "00":
            case "000":
                // After a result (replaceDisplay) the key starts a new number. A key that would
                // exceed 20 digits is ignored.
                nextDisplay = DecimalUtils.withSeparator(!replaceDisplay ? localDisplay : "", key);
                if (!isWithinLimit(nextDisplay))
                {
                    nextDisplay = localDisplay;
                }
                break;
            case "@":
                // A zero display is not moved into buffer. The display then restarts at the
                // initial "0", and the repeat operator is cleared.
                if (!DecimalUtils.isZero(localDisplay))
                {
                    this.buffer = this.display;
                }
                this.setLastOp("");
                break;
            case "BS":
            {
                String trimmed = localDisplay;
                // An over-limit display is cut to 20 characters before a character is removed.
                if (!isWithinLimit(localDisplay))
                {
                    trimmed = DecimalUtils.truncateTo(localDisplay, 20);
                }
                // A negative value keeps its sign only while a digit remains, so "-7" becomes "0",
                // as does "5".
                final int prefixLength = !DecimalUtils.isNegative(trimmed) ? 1 : 2;
                String shortened = trimmed.length() > prefixLength ? trimmed.substring(0, trimmed.length() - 1) : "0";
                // A shortened text that isn't numeric leaves the display at "0".
                if (!DecimalUtils.isNumeric(shortened))
                {
                    break;
                }
                nextDisplay = shortened;
                break;
            }
            case "SIGN":
                nextDisplay = DecimalUtils.negate(localDisplay);
                break;
            default:
                // Any other key text is read as an operand, which may be a ratio such as "3@150".
                this.parseOperand(key);
                nextDisplay = this.display;
                break;
        }
        String resolvedDisplay = nextDisplay;
        if (this.limitEntry)
        {
            // Entries above 10000 are clamped to 10000, and an entry with more than five
            // significant digits reverts to the previous display.
            if (DecimalUtils.parseDecimal(resolvedDisplay).compareTo(DecimalUtils.parseDecimal("10000")) > 0)
            {
                resolvedDisplay = "10000";
            }
            if (DecimalUtils.significantLength(resolvedDisplay) > 5)
            {
                resolvedDisplay = localDisplay;
            }
        }
        this.display = resolvedDisplay;
        this.entered = true;
        // replaceDisplay stays true only for SIGN applied to a result, so the next digit still
        // starts a new number.
        this.setState(CalculatorEngine.CalcState.StateInp, key.equals("SIGN") && replaceDisplay);
        this.justOperated = true;
    }

    public String saveState()
    {
        // Writes exactly the 11 entries that loadState expects, in the same order. limitEntry is
        // not stored.
        PackedList bundle = new PackedList();
        bundle.addString(this.accumulator);
        bundle.addString(this.memory);
        bundle.addString(this.pendingOp);
        bundle.addString(this.display);
        bundle.addString(this.buffer);
        bundle.addString(this.lastOp);
        bundle.addString(this.lastResult);
        bundle.addEnum(this.state);
        bundle.addBoolean(this.replaceDisplay);
        bundle.addBoolean(this.entered);
        bundle.addBoolean(this.justOperated);
        return bundle.join();
    }

    public CalculatorEngine clear(ClearMode clearMode)
    {
        switch (clearMode)
        {
            case All:
                // The forced state change lets both modes leave an error or overflow. Memory is
                // kept.
                this.setStateChecked(CalculatorEngine.CalcState.StateTotal, true, true);
                this.accumulator = "0";
                this.pendingOp = "";
                this.display = "0";
                this.buffer = "";
                this.lastOp = "";
                this.lastResult = "";
                this.entered = false;
                break;
            case Inp:
                this.setStateChecked(CalculatorEngine.CalcState.StateInp, true, true);
                this.display = "0";
                this.buffer = "";
                // Setting entered makes onKey record the cleared "0" as a token before the next
                // command.
                this.entered = true;
                break;
            default:
                return this;
        }
        this.justOperated = false;
        return this;
    }

    public String formatGrouped(String value)
    {
        // The lead group size comes from integerGrouping and the later groups from
        // fractionGrouping in the settings' number format.
        return groupDigits(value, this.activity.settings.getNumberFormat().integerGrouping, this.activity.settings.getNumberFormat().fractionGrouping, this.activity.settings.getNumberFormat().groupSeparator);
    }

    public CalculatorEngine copy()
    {
        // The constructor resets everything first, and then each saved field is copied over;
        // limitEntry is not copied and stays false.
        CalculatorEngine copy = new CalculatorEngine(this.activity);
        copy.accumulator = this.accumulator;
        copy.memory = this.memory;
        copy.pendingOp = this.pendingOp;
        copy.display = this.display;
        copy.buffer = this.buffer;
        copy.lastOp = this.lastOp;
        copy.lastResult = this.lastResult;
        copy.state = this.state;
        copy.replaceDisplay = this.replaceDisplay;
        copy.entered = this.entered;
        copy.justOperated = this.justOperated;
        return copy;
    }

    public void parseOperand(String text)
    {
        // Splits "3@150" into display "3" and buffer "150"; a non-ratio text clears buffer.
        if (DecimalUtils.isRatio(text))
        {
            String[] parts = text.split("@");
            this.display = parts[0];
            this.buffer = parts[1];
        }
        else
        {
            this.display = text;
            this.buffer = "";
        }
    }

    public String getCurrentToken()
    {
        // Builds the inverse of parseOperand: display, plus "@" and buffer when a factor is set.
        StringBuilder builder = new StringBuilder();
        builder.append(this.display);
        if (!this.buffer.equals(""))
        {
            builder.append("@").append(this.buffer);
        }
        return builder.toString();
    }

    public String getHistoryText()
    {
        String accumulatorText;
        String displayText;
        String bufferText;
        String opText;
        // The total is padded to the digit setting and its zero fraction hidden; the entry keeps
        // its fraction as typed.
        accumulatorText = this.formatValue(this.formatForDisplay(this.accumulator), true);
        displayText = this.formatValue(this.display, false);
        bufferText = this.buffer.equals("") ? "" : this.formatValue(this.buffer, true);
        switch (this.state)
        {
            case StateTotal:
                opText = this.activity.settings.getKeyLabel(this.pendingOp);
                break;
            case StateInp:
                // During entry the total is shown only when an arithmetic operator is pending and
                // steps exist. The operator label then precedes the entry and its "@" factor.
                opText = isArithmeticOp(this.pendingOp) && this.activity.stepList.hasItems() ? accumulatorText : "";
                accumulatorText = opText;
                opText = this.activity.settings.getKeyLabel(this.pendingOp) + this.activity.settings.joinWithAt(displayText, bufferText);
                break;
            case StateOver:
                // Overflow and error show a space followed by the message.
                return this.joinParts(" ", this.activity.getString(R.string.msgOverflow));
            case StateError:
                return this.joinParts(" ", this.activity.getString(R.string.msgError));
            default:
                return "";
        }
        return this.joinParts(accumulatorText, opText);
    }

    public String multiplyPending()
    {
        BigDecimal result = DecimalUtils.parseDecimal(this.display).multiply(DecimalUtils.parseDecimal(this.buffer));
        // Without an "@" factor the operand is the display alone; with one it is the product, so
        // "3" and "150" give "450". Trailing zeros are stripped, so "2.50" gives "2.5".
        if (this.buffer.equals(""))
        {
            result = DecimalUtils.parseDecimal(this.display);
        }
        return result.stripTrailingZeros().toPlainString();
    }

    public void reset()
    {
        // Unlike clear, this also empties memory and leaves the numbers empty rather than "0". It
        // assigns state directly, so it works even in an error or overflow.
        this.accumulator = "";
        this.memory = "";
        this.pendingOp = "";
        this.display = "";
        this.buffer = "";
        this.lastOp = "";
        this.lastResult = "";
        this.state = CalcState.StateTotal;
        this.replaceDisplay = false;
        this.entered = false;
        this.justOperated = false;
    }
}
