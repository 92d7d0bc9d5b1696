/*
 * Computes bond, discount-security, depreciation, payment-schedule and month-arithmetic results
 * from the operands of a formula call. Each instance is created with a byte index, and evaluate
 * switches on it: every case walks the operand list from ctx.top through next, checks dates and
 * ranges, and on most paths writes either error code 6 or a type-1 number into that first operand.
 * The coupon helpers all build on prevCouponDate, which anchors the schedule on maturity's month
 * and day, while yearFraction and the day-count helpers share the basis codes 0 to 4. EvalContext
 * carries the shared scratch state: its DateTimeParts fields hold dates between helper calls, and
 * some of them are swapped by reference. prepareCoupons must fill couponCount, fraction, accrued
 * and couponsAfter before bondPrice or solveYield read them.
 */
package com.quavivan.calc;

import com.elrevia.util.DateTimeParts;
import com.elrevia.util.FormatSample;

public class FinancialFunction extends FormulaFunction {

    /**
     * Picks the case of evaluate that runs; the default constructor assigns 0 to 34, one per
     * function, and any other value falls to the empty default branch.
     */
    byte functionIndex;

    // Registers the financial and date functions handled by this class.
    FinancialFunction() {
        // Each statement builds one instance from its switch index, name, id and minimum and
        // maximum argument counts, then sets flags on it; nothing here keeps a reference. The
        // index must equal the evaluate case that implements the formula. The maximum count
        // matters because evaluate reads an optional trailing argument only when args equals it,
        // as Accrint's maximum of 7 matches the args == 7 basis test.
        new FinancialFunction((byte) 0, "Accrint", 290, 6, 7).flags = 4128;
        new FinancialFunction((byte) 1, "Accrintm", 291, 3, 5).flags = 4128;
        new FinancialFunction((byte) 2, "Amordegrc", 292, 6, 7).flags = 4128;
        new FinancialFunction((byte) 3, "Amorlinc", 293, 6, 7).flags = 4128;
        new FinancialFunction((byte) 4, "Coupdaybs", 294, 3, 4).flags = 4128;
        new FinancialFunction((byte) 5, "Coupdays", 295, 3, 4).flags = 4128;
        new FinancialFunction((byte) 6, "Coupdaysnc", 296, 3, 4).flags = 4128;
        new FinancialFunction((byte) 7, "Coupncd", 297, 3, 4).flags = 4128;
        new FinancialFunction((byte) 8, "Coupnum", 298, 3, 4).flags = 4128;
        new FinancialFunction((byte) 9, "Couppcd", 299, 3, 4).flags = 4128;
        new FinancialFunction((byte) 10, "Cumipmt", 300, 6, 6).flags = 4128;
        new FinancialFunction((byte) 11, "Cumprinc", 301, 6, 6).flags = 4128;
        new FinancialFunction((byte) 12, "Disc", 302, 4, 5).flags = 4128;
        new FinancialFunction((byte) 13, "Duration", 305, 5, 6).flags = 4128;
        new FinancialFunction((byte) 14, "Effect", 306, 2, 2).flags = 4128;
        new FinancialFunction((byte) 15, "Intrate", 308, 4, 5).flags = 4128;
        new FinancialFunction((byte) 16, "Mduration", 309, 5, 6).flags = 4128;
        new FinancialFunction((byte) 17, "Nominal", 310, 2, 2).flags = 4128;
        new FinancialFunction((byte) 18, "Oddfprice", 311, 8, 9).flags = 4128;
        new FinancialFunction((byte) 19, "Oddfyield", 312, 8, 9).flags = 4128;
        new FinancialFunction((byte) 20, "Oddlprice", 313, 7, 8).flags = 4128;
        new FinancialFunction((byte) 21, "Oddlyield", 314, 7, 8).flags = 4128;
        new FinancialFunction((byte) 22, "Price", 315, 6, 7).flags = 4128;
        new FinancialFunction((byte) 23, "Pricedisc", 316, 4, 5).flags = 4128;
        new FinancialFunction((byte) 24, "Pricemat", 317, 5, 6).flags = 4128;
        new FinancialFunction((byte) 25, "Received", 318, 4, 5).flags = 4128;
        new FinancialFunction((byte) 26, "Tbilleq", 319, 3, 3).flags = 4128;
        new FinancialFunction((byte) 27, "Tbillprice", 320, 3, 3).flags = 4128;
        new FinancialFunction((byte) 28, "Tbillyield", 321, 3, 3).flags = 4128;
        new FinancialFunction((byte) 29, "Yield", 324, 6, 7).flags = 4128;
        new FinancialFunction((byte) 30, "Yielddisc", 325, 4, 5).flags = 4128;
        new FinancialFunction((byte) 31, "Yieldmat", 326, 5, 6).flags = 4128;
        // Both of these take exactly two arguments, matching addMonths, which evaluates two cells
        // whatever args holds.
        new FinancialFunction((byte) 32, "Edate", 245, 2, 2).flags = 4128;
        new FinancialFunction((byte) 33, "Eomonth", 246, 2, 2).flags = 4128;
        new FinancialFunction((byte) 34, "YearFrac", 249, 2, 3).flags = 4128;
    }

    public FinancialFunction(byte index, String name, int id,
                             int minArgs, int maxArgs) {
        // Forwards name, id and the argument bounds to FormulaFunction together with the fixed
        // values true and 255; functionIndex is the only state this class adds.
        super(name, id, true, 255, minArgs, maxArgs);
        this.functionIndex = index;
    }

    /**
     * Shared front end for the six coupon-schedule cases. It evaluates every argument, reads
     * settlement, maturity and frequency in order, plus basis in the four-argument form, and
     * stores frequency and basis in ctx and the dates in ctx.settlement and ctx.maturity, where
     * the coupon helpers read them. Returns true only when setSerialDate accepts both serials,
     * frequency is 1, 2 or 4, basis is 0 to 4, and settlement is at least 1 and strictly before
     * maturity.
     */
    private boolean accruedDaysCheck(EvalContext ctx, int args) {
        if (ctx.evalCells(args)) {
            Operand result         = ctx.top;
            int     settlementDate = (int) result.getNumber();
            Operand nextArg        = result.next;
            int     maturityDate   = (int) nextArg.getNumber();

            nextArg       = nextArg.next;
            // Casting truncates, so 2.9 becomes 2 and passes, while 3.5 becomes 3 and fails the
            // frequency test.
            ctx.frequency = (int) nextArg.getNumber();
            ctx.basis     = (args == 4) ? (int) nextArg.next.getNumber()
                                        : 0;

            // The setSerialDate calls sit at the front of the && chain, so each date is written
            // into ctx before the range tests run, and a failed first conversion skips the second;
            // dates are compared as truncated whole serials.
            if (ctx.settlement.setSerialDate((double) settlementDate, 0)
                    && ctx.maturity.setSerialDate((double) maturityDate, 0)
                    && ((ctx.frequency == 1) || (ctx.frequency == 2)
                        || (ctx.frequency == 4)) && (ctx.basis >= 0)
                    && (ctx.basis <= 4) && (settlementDate < maturityDate)
                    && !(settlementDate < 1.0)) {
                return true;
            }

            // Error 6 goes into the first operand, which is also where a successful case writes
            // its result.
            result.setError((short) 6);

            return false;
        }

        // A false return with no error written means evalCells itself rejected the arguments.
        return false;
    }

    /**
     * Dispatches on functionIndex. Each case reads its arguments from ctx.top onward, so operand
     * order must match argument order. A case that finds evalCells false returns without writing
     * anything itself.
     */
    public void evaluate(EvalContext ctx, int args) {
        // set by Cumprinc, which shares the Cumipmt code but sums principal
        int sumPrincipal = 0;

        switch (functionIndex) {
            case 0 :
                // Only four operands go through evalCells here: issue, first interest date,
                // settlement and rate. Par, frequency and basis are converted one at a time below
                // with toNumber, so par's type can be checked before it is converted.
                if (ctx.evalCells(4)) {
                    Operand result            = ctx.top;
                    int     issueDate         = (int) result.getNumber();
                    Operand nextArg           = result.next;
                    int     firstInterestDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    int settlementDate = (int) nextArg.getNumber();

                    // All three dates must convert and issue must precede settlement; equal dates
                    // are rejected as well.
                    if (ctx.issue.setSerialDate((double) issueDate, 0)
                            && ctx.couponDate.setSerialDate(
                                (double) firstInterestDate, 0)
                            && ctx.settlement.setSerialDate(
                                (double) settlementDate, 0)
                            && (issueDate < settlementDate)) {
                        Operand rateArg = nextArg.next;
                        double  rate    = rateArg.getNumber();
                        double  par     = 1000.0;
                        Operand parArg  = rateArg.next;

                        // Par keeps the default 1000 when its operand has type 0; otherwise it
                        // must convert to a number or the call ends through propagateErrors.
                        if (((FormatSample) parArg).type != 0) {
                            if (!parArg.toNumber(ctx)) {
                                // On a failed conversion, propagateErrors receives the argument
                                // count and the top slot, and nothing further is computed.
                                ctx.propagateErrors(args, ctx.top.slot);

                                return;
                            }

                            par = parArg.getNumber();
                        }

                        Operand frequencyArg = parArg.next;

                        if (!frequencyArg.toNumber(ctx)) {
                            ctx.propagateErrors(args, ctx.top.slot);

                            return;
                        }

                        int frequency = (int) frequencyArg.getNumber();
                        int basis     = 0;

                        // Basis is read only in the seven-argument form; with six arguments it
                        // stays 0.
                        if (args == 7) {
                            Operand basisArg = frequencyArg.next;

                            if (!basisArg.toNumber(ctx)) {
                                ctx.propagateErrors(args, ctx.top.slot);

                                return;
                            }

                            basis = (int) basisArg.getNumber();
                        }

                        // Rate and par must be strictly positive, basis 0 to 4 and frequency 1, 2
                        // or 4.
                        if (!(rate <= 0.0) && !(par <= 0.0) && (basis >= 0)
                                && (basis <= 4)
                                && ((frequency == 1) || (frequency == 2)
                                    || (frequency == 4))) {
                            // Chooses the date whose month and day anchor the coupon schedule,
                            // stored in ctx.maturity. When the first interest date lies after
                            // settlement, it is used directly, with its serial truncated to a
                            // whole day. Otherwise its month and day are moved into the year after
                            // settlement, so the anchor still lies beyond settlement.
                            if (ctx.couponDate.serial > ctx.settlement.serial) {
                                ctx.maturity.setSerialDate(
                                    (double) (int) ctx.couponDate.serial, 0);
                            } else {
                                ctx.maturity.year  =
                                    (short) (ctx.settlement.year + 1);
                                ctx.maturity.month = ctx.couponDate.month;
                                ctx.maturity.day   = ctx.couponDate.day;

                                short year = ctx.maturity.year;

                                // Feb 29 does not exist in a non-leap year
                                if (((year & 3) != 0
                                        || (year % 100 == 0)
                                           && (year % 400 != 0)
                                           && (year != 1900))
                                        && (ctx.maturity.month == 2)
                                        && (ctx.maturity.day == 29)) {
                                    ctx.maturity.day--;
                                }

                                // The fields were edited directly, so the serial must be rebuilt
                                // before prevCouponDate and the comparisons read it.
                                ctx.maturity.computeDateSerial();
                            }

                            double periods = 0.0;

                            // Walks from issue to settlement one coupon period at a time, adding
                            // the share of each period still ahead of the current date. Starting
                            // two months before a semiannual coupon under basis 0, the first pass
                            // adds 60/180; each later pass starts on a coupon date and adds a full
                            // 1.
                            while (ctx.issue.serial < ctx.settlement.serial) {
                                periods += daysToNextCoupon(ctx.issue,
                                        ctx.maturity, frequency, basis,
                                        ctx.work) / couponPeriodDays(
                                            ctx.issue, ctx.maturity,
                                            frequency, basis, ctx.work);

                                // Writes the next coupon date after issue into cursorNext. The
                                // swap below then makes it the new issue and recycles the old
                                // issue object as scratch, so ctx.issue and ctx.cursorNext may
                                // refer to exchanged objects after this case.
                                advanceCouponDate(ctx.issue, ctx.maturity,
                                                  frequency, basis,
                                                  ctx.cursorNext);

                                DateTimeParts temp = ctx.cursorNext;

                                ctx.cursorNext = ctx.issue;
                                ctx.issue      = temp;
                            }

                            // If the walk overshot settlement, the last pass counted the part of
                            // the period after settlement, so that share is taken back. With two
                            // periods counted and settlement 60 days before the next coupon in a
                            // 180-day period, periods becomes 2 - 1/3, about 1.667.
                            if (ctx.issue.serial > ctx.settlement.serial) {
                                periods -= daysToNextCoupon(ctx.settlement,
                                        ctx.maturity, frequency, basis,
                                        ctx.work) / couponPeriodDays(
                                            ctx.settlement, ctx.maturity,
                                            frequency, basis, ctx.work);
                            }

                            // Interest per period is par * rate / frequency; par 1000, rate 0.1,
                            // frequency 2 and 1.5 periods give 75.
                            double value = par * rate * periods / frequency;

                            ((FormatSample) result).type   = 1;
                            ((FormatSample) result).number = value;

                            return;
                        }

                        // Reached when rate, par, basis or frequency is out of range.
                        result.setError((short) 6);

                        return;
                    }

                    // Reached when a date does not convert or issue is not before settlement.
                    result.setError((short) 6);

                    return;
                }

                return;

            case 1 :
                // Interest between issue and settlement for a single payment at maturity.
                // evalCells covers issue, settlement and rate, and par and basis are converted
                // individually only when present.
                if (ctx.evalCells(3)) {
                    Operand result         = ctx.top;
                    int     issueDate      = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     settlementDate = (int) nextArg.getNumber();

                    if (ctx.issue.setSerialDate((double) issueDate, 0)
                            && ctx.settlement.setSerialDate(
                                (double) settlementDate, 0)
                            && (issueDate < settlementDate)) {
                        Operand rateArg = nextArg.next;
                        double  rate    = rateArg.getNumber();
                        double  par     = 1000.0;
                        int     basis   = 0;

                        // Par is examined only with four or more arguments and basis only with
                        // five, so a three-argument call uses 1000 and basis 0.
                        if (args > 3) {
                            Operand parArg = rateArg.next;

                            if (((FormatSample) parArg).type != 0) {
                                if (!parArg.toNumber(ctx)) {
                                    ctx.propagateErrors(args, ctx.top.slot);

                                    return;
                                }

                                par = parArg.getNumber();
                            }

                            if (args > 4) {
                                Operand basisArg = parArg.next;

                                if (!basisArg.toNumber(ctx)) {
                                    ctx.propagateErrors(args, ctx.top.slot);

                                    return;
                                }

                                basis = (int) basisArg.getNumber();
                            }
                        }

                        // Same range check as the previous case but without frequency, which this
                        // calculation does not use.
                        if (!(rate <= 0.0) && !(par <= 0.0) && (basis >= 0)
                                && (basis <= 4)) {
                            // Issue precedes settlement here, so yearFraction does not reorder the
                            // dates; par 1000, rate 0.05 and a fraction of 0.5 give 25.
                            double value = par * rate
                                           * yearFraction(basis, ctx.issue,
                                                          ctx.settlement,
                                                          ctx.work);

                            ((FormatSample) result).type   = 1;
                            ((FormatSample) result).number = value;

                            return;
                        }

                        result.setError((short) 6);

                        return;
                    }

                    result.setError((short) 6);

                    return;
                }

                return;

            case 2 :
                // Depreciation with a life-dependent coefficient. Reads cost, purchase date, end
                // of the first period, salvage, period and rate, plus basis in the seven-argument
                // form, then returns the rounded amount for the requested period.
                if (ctx.evalCells(args)) {
                    Operand result          = ctx.top;
                    double  cost            = result.getNumber();
                    Operand nextArg         = result.next;
                    int     purchaseDate    = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    int firstPeriodDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    double salvage = nextArg.getNumber();

                    nextArg = nextArg.next;

                    int period = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    double rate = nextArg.getNumber();
                    // Life in years is the reciprocal of the rate, so 0.25 gives 4 and 0.15 gives
                    // about 6.67.
                    double life = 1.0 / rate;

                    ctx.basis = (args == 7) ? (int) nextArg.next.getNumber()
                                            : 0;

                    // Besides the date and sign checks, basis 2 is rejected, and life must be 3 to
                    // 4 or at least 5. A rate of 0.22 (life about 4.55) therefore fails with error
                    // 6.
                    if (ctx.settlement.setSerialDate((double) purchaseDate, 0)
                            && ctx.maturity.setSerialDate(
                                (double) firstPeriodDate, 0)
                            && (period >= 0) && !(rate < 0.0)
                            && !(salvage < 0.0) && !(cost <= 0.0)
                            && (ctx.basis >= 0) && (ctx.basis != 2)
                            && (ctx.basis <= 4)
                            && ((life >= 3.0) && (life <= 4.0)
                                || (life >= 5.0))
                            && (purchaseDate < firstPeriodDate)) {
                        // The coefficient steps with life: 1.5 up to 4 years, 2.0 up to 6 and 2.5
                        // beyond. Rate 0.2 (life 5) uses 2.0, and rate 0.15 (life 6.67) uses 2.5.
                        double coefficient = (life <= 4.0) ? 1.5
                                             : (life <= 6.0) ? 2.0
                                             : 2.5;
                        double fraction    = yearFraction(ctx.basis,
                                                 ctx.settlement,
                                                 ctx.maturity, ctx.work);

                        // Under basis 1, the first-period fraction is recomputed as actual days
                        // over the length of the purchase year: 366 for a leap year (1900
                        // included) and 365 otherwise. For example, 180 days from a purchase in
                        // 2023 give 180/365.
                        if (ctx.basis == 1) {
                            short startYear = ctx.settlement.year;

                            fraction = (firstPeriodDate - purchaseDate)
                                       / (((startYear & 3) == 0)
                                          && ((startYear % 100 != 0)
                                              || (startYear % 400 == 0)
                                              || (startYear == 1900))
                                          ? 366.0
                                          : 365.0);
                        }

                        // Truncated life marks the last two periods, so life 6.67 gives 6 and the
                        // special amounts apply at indexes 5 and 6.
                        int    lifeYears   = (int) life;
                        int    periodIndex = 0;
                        double amount;

                        // Steps from period 0 up to the requested period, reducing cost by each
                        // rounded amount so later periods depreciate the remaining value. With
                        // cost 2400, rate 0.15 and a first fraction of 0.5, period 0 is 2400 *
                        // 0.15 * 0.5 * 2.5 = 450, leaving 1950 for period 1.
                        while (true) {
                            double depreciation =
                                cost * rate
                                * ((periodIndex == 0) ? fraction
                                                      : 1.0) * coefficient;

                            // The next-to-last period takes half of the remaining value and the
                            // last period takes all of it, replacing the rate-based amount.
                            if (periodIndex == lifeYears - 1) {
                                depreciation = 0.5 * cost;
                            } else if (periodIndex == lifeYears) {
                                depreciation = cost;
                            }

                            // Math.round rounds half up to a whole number, so 449.5 becomes 450.
                            amount = Math.round(depreciation);

                            // This test uses the value before this period's deduction. Once it has
                            // fallen below salvage, the period's amount is 0 and the loop stops,
                            // so a request for this or any later period returns 0.
                            if (cost < salvage) {
                                amount = 0.0;

                                break;
                            }

                            cost -= amount;

                            // The loop stops on the requested index, and the amount from that pass
                            // is the result.
                            if (periodIndex == period) {
                                break;
                            }

                            periodIndex++;
                        }

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = amount;

                        return;
                    }

                    result.setError((short) 6);

                    return;
                }

                return;

            case 3 :
                // Straight-line depreciation with the same arguments and checks as the previous
                // case, but with no restriction on life.
                if (ctx.evalCells(args)) {
                    Operand result       = ctx.top;
                    double  cost         = result.getNumber();
                    Operand nextArg      = result.next;
                    int     purchaseDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    int firstPeriodDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    double salvage = nextArg.getNumber();

                    nextArg = nextArg.next;

                    int period = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    double rate = nextArg.getNumber();

                    ctx.basis = (args == 7) ? (int) nextArg.next.getNumber()
                                            : 0;

                    if (ctx.settlement.setSerialDate((double) purchaseDate, 0)
                            && ctx.maturity.setSerialDate(
                                (double) firstPeriodDate, 0)
                            && (period >= 0) && !(rate < 0.0)
                            && !(salvage < 0.0) && !(cost <= 0.0)
                            && (ctx.basis >= 0) && (ctx.basis != 2)
                            && (ctx.basis <= 4)
                            && (purchaseDate < firstPeriodDate)) {
                        // remaining starts at cost and drops by each amount. cost itself never
                        // changes, so every full period depreciates cost * rate.
                        double remaining = cost;
                        double fraction  = yearFraction(ctx.basis,
                                               ctx.settlement, ctx.maturity,
                                               ctx.work);

                        if (ctx.basis == 1) {
                            short startYear = ctx.settlement.year;

                            fraction = (firstPeriodDate - purchaseDate)
                                       / (((startYear & 3) == 0)
                                          && ((startYear % 100 != 0)
                                              || (startYear % 400 == 0)
                                              || (startYear == 1900))
                                          ? 366.0
                                          : 365.0);
                        }

                        int    periodIndex = 0;
                        double amount;

                        while (true) {
                            // Only period 0 is scaled by the first-period fraction.
                            amount    = cost * rate
                                        * ((periodIndex == 0) ? fraction
                                                              : 1.0);
                            remaining -= amount;

                            // When remaining would drop below salvage, the amount is cut by the
                            // shortfall. With cost 2400, rate 0.15, fraction 0.5 and salvage 300,
                            // periods 0 to 5 give 180 and then 360 each, leaving 420. Period 6
                            // leaves 60, so its amount is 360 - 240 = 120.
                            if (remaining < salvage) {
                                amount -= salvage - remaining;
                            }

                            // remaining is not restored after the cut, so the next period's
                            // shortfall exceeds its amount. In the example, period 7 computes 360
                            // - 600 = -240, which becomes 0 and ends the loop.
                            if (amount <= 0.0) {
                                amount = 0.0;

                                break;
                            }

                            if (periodIndex == period) {
                                break;
                            }

                            periodIndex++;
                        }

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = amount;

                        return;
                    }

                    result.setError((short) 6);

                    return;
                }

                return;

            case 26 :
                // The three cases from here share addMonthsCheck, which evaluates three cells,
                // fills ctx.settlement and ctx.maturity, and stores the third argument in
                // ctx.rate. The day count is the plain serial difference between the two dates.
                if (addMonthsCheck(ctx, ctx.settlement, ctx.maturity, ctx.work)) {
                    Operand result = ctx.top;
                    // With rate 0.05 over 180 days, 365 * 0.05 / (360 - 9) is about 0.05199.
                    double value = 365 * ctx.rate
                                   / (360 - ctx.rate
                                             * (ctx.maturity.serial
                                                - ctx.settlement.serial));

                    result.type   = 1;
                    result.number = value;
                }

                return;

            case 27 :
                if (addMonthsCheck(ctx, ctx.settlement, ctx.maturity, ctx.work)) {
                    Operand result = ctx.top;
                    // With rate 0.05 over 180 days, 100 * (1 - 0.05 * 180 / 360) = 97.5.
                    double value = 100 * (1.0
                                          - ctx.rate
                                            * (ctx.maturity.serial
                                               - ctx.settlement.serial) / 360);

                    result.type   = 1;
                    result.number = value;
                }

                return;

            case 28 :
                if (addMonthsCheck(ctx, ctx.settlement, ctx.maturity, ctx.work)) {
                    Operand result = ctx.top;
                    // Here the value stored in ctx.rate is used as the price per 100; a price of
                    // 98 over 180 days gives (2 / 98) * 2, about 0.0408.
                    double value = ((100 - ctx.rate) / ctx.rate)
                                   * (360.0
                                      / (double) (ctx.maturity.serial
                                                  - ctx.settlement.serial));

                    result.type   = 1;
                    result.number = value;
                }

                return;

            case 20 :
                // Odd-last-period price: reads settlement, maturity, last interest date, rate,
                // yield, redemption and frequency, then hands the computation to solveRate with
                // type 0.
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    int lastInterestDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    Operand rateArg = nextArg;
                    double  rate    = rateArg.getNumber();

                    nextArg = nextArg.next;

                    Operand yieldArg = nextArg;
                    double  yield    = yieldArg.getNumber();

                    nextArg = nextArg.next;

                    double redemption = nextArg.getNumber();

                    nextArg = nextArg.next;
                    ctx.frequency = (int) nextArg.getNumber();
                    // Oddlprice reads basis only in the eight-argument form; otherwise basis
                    // stays 0.
                    ctx.basis     = (args == 8) ? (int) nextArg.next.getNumber()
                            : 0;

                    // Rejects any unconvertible date, negative rate or yield, non-positive
                    // redemption, or unsupported frequency or basis. It also requires the last
                    // interest date on or before settlement and settlement before maturity;
                    // solveRate depends on that order because it starts its schedule at the last
                    // interest date.
                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || !ctx.couponDate.setSerialDate(lastInterestDate, 0)
                            || (rate < 0) || (yield < 0) || (redemption <= 0)
                            || (!((ctx.frequency == 1)
                                  || (ctx.frequency == 2)
                                  || (ctx.frequency == 4))) || (ctx.basis < 0)
                            || (ctx.basis > 4)
                            || (lastInterestDate > settlementDate)
                            || (settlementDate >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        // solveRate reads ctx.couponDate, ctx.settlement, ctx.maturity, frequency
                        // and basis, all set by the checks above.
                        double value = solveRate(ctx, 0, redemption, rate,
                                                 yield);

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;

            case 21 :
                // Odd-last-period yield: same argument layout as the previous case, with price in
                // place of yield; price must be positive, and solveRate is called with type 1.
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    int lastInterestDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    Operand rateArg = nextArg;
                    double  rate    = rateArg.getNumber();

                    nextArg = nextArg.next;

                    Operand priceArg = nextArg;
                    double  price    = priceArg.getNumber();

                    nextArg = nextArg.next;

                    double redemption = nextArg.getNumber();

                    nextArg = nextArg.next;
                    ctx.frequency = (int) nextArg.getNumber();
                    ctx.basis     = (args == 8) ? (int) nextArg.next.getNumber()
                            : 0;

                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || !ctx.couponDate.setSerialDate(lastInterestDate, 0)
                            || (rate < 0) || (price <= 0) || (redemption <= 0)
                            || (!((ctx.frequency == 1)
                                  || (ctx.frequency == 2)
                                  || (ctx.frequency == 4))) || (ctx.basis < 0)
                            || (ctx.basis > 4)
                            || (lastInterestDate > settlementDate)
                            || (settlementDate >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        double value = solveRate(ctx, 1, redemption, rate,
                                                 price);

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;

            case 22 :
                // Price per 100 face of a regular coupon bond. After the checks, prepareCoupons
                // type 0 fills the coupon count, fractions and accrued share that bondPrice type 0
                // reads.
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    Operand rateArg = nextArg;
                    double  rate    = rateArg.getNumber();

                    nextArg = nextArg.next;

                    Operand yieldArg = nextArg;
                    double  yield    = yieldArg.getNumber();

                    nextArg = nextArg.next;

                    Operand redemptionArg = nextArg;
                    double  redemption    = redemptionArg.getNumber();

                    nextArg = nextArg.next;
                    ctx.frequency = (int) nextArg.getNumber();
                    ctx.basis     = (args == 7) ? (int) nextArg.next.getNumber()
                            : 0;

                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || (rate < 0) || (yield < 0) || (redemption <= 0)
                            || (!((ctx.frequency == 1)
                                  || (ctx.frequency == 2)
                                  || (ctx.frequency == 4))) || (ctx.basis < 0)
                            || (ctx.basis > 4)
                            || (settlementDate >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        // Must run before bondPrice; it also overwrites ctx.issue with the coupon
                        // date preceding settlement.
                        prepareCoupons(ctx, 0);

                        double value = bondPrice(ctx, rate, yield, redemption,
                                                 0);

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;

            // Both indexes run the same code: (redemption - investment) divided by investment
            // times the settlement-to-maturity year fraction.
            case 15 :
            case 30 :
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    Operand investmentArg = nextArg;
                    double  investment    = investmentArg.getNumber();

                    nextArg = nextArg.next;

                    Operand redemptionArg = nextArg;
                    double  redemption    = redemptionArg.getNumber();
                    int     basis         = (args == 5)
                                            ? (int) nextArg.next.getNumber()
                                            : 0;

                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || (investment <= 0) || (redemption <= 0)
                            || (basis < 0) || (basis > 4)
                            || (settlementDate >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        // Investment 95, redemption 100 and a fraction of 0.5 give 5 / 47.5, about
                        // 0.1053.
                        double value = (redemption - investment)
                                       / (investment
                                          * yearFraction(basis, ctx.settlement,
                                                         ctx.maturity,
                                                         ctx.work));

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;

            // Converts an effective rate and a compounding count into a nominal rate; only two
            // cells are evaluated.
            case 17 :
                if (ctx.evalCells(2)) {
                    Operand result           = ctx.top;
                    double  interestRate     = result.getNumber();
                    double  compoundingCount = result.next.getNumber();

                    // Drops the fractional part of the count, but only when it lies strictly
                    // between 0 and Long.MAX_VALUE, so the long cast cannot saturate. A count of
                    // 2.9 becomes 2, while 0.5 becomes 0 and is then rejected.
                    if ((compoundingCount < Long.MAX_VALUE)
                            && (compoundingCount > 0)) {
                        compoundingCount = (long) compoundingCount;
                    }

                    if ((interestRate <= 0) || (compoundingCount < 1)) {
                        result.setError((short) 6);
                    } else {
                        // Effective 0.1025 with 2 periods: 2 * (1.1025^0.5 - 1) = 2 * 0.05 = 0.1.
                        double value =
                            compoundingCount
                            * (Math.pow(interestRate + 1,
                                        1.0 / compoundingCount) - 1);

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;

            // Inverse of the previous case, with the count truncated by an int cast instead.
            case 14 :
                if (ctx.evalCells(2)) {
                    Operand result           = ctx.top;
                    double  interestRate     = result.getNumber();
                    int     compoundingCount = (int) result.next.getNumber();

                    if ((interestRate <= 0) || (compoundingCount < 1)) {
                        result.setError((short) 6);
                    } else {
                        // Nominal 0.1 with 2 periods: 1.05^2 - 1 = 0.1025.
                        double value =
                            Math.pow(1
                                     + interestRate
                                       / compoundingCount, compoundingCount)
                                       - 1;

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;

            case 32 :
                // addMonths evaluates the start date and month count and leaves the shifted date
                // in ctx.work; its serial is the result.
                if (addMonths(ctx, ctx.work)) {
                    Operand result = ctx.top;
                    double value  = ctx.work.serial;

                    result.type   = 1;
                    result.number = value;
                }

                return;

            case 33 :
                // After the shift, the day is moved to the last day of the resulting month and the
                // serial is rebuilt. A January start shifted by one month gives 28 or 29 February,
                // depending on the year.
                if (addMonths(ctx, ctx.work)) {
                    ctx.work.day = DateTimeParts.monthLength(ctx.work.month,
                            ctx.work.year);

                    ctx.work.computeDateSerial();

                    Operand result = ctx.top;
                    double value  = ctx.work.serial;

                    result.type   = 1;
                    result.number = value;
                }

                return;

            case 31 :
                // Yield of a security paying interest at maturity. Reads settlement, maturity,
                // issue, issue rate and price, plus basis in the six-argument form, and requires
                // issue before settlement before maturity.
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    int issueDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    double issueRate = nextArg.getNumber();

                    nextArg = nextArg.next;

                    double price = nextArg.getNumber();
                    int    basis = (args == 6) ? (int) nextArg.next.getNumber()
                                               : 0;

                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || !ctx.issue.setSerialDate(issueDate, 0)
                            || (issueRate < 0) || (price <= 0)
                            || (basis < 0) || (basis > 4)
                            || (issueDate >= settlementDate)
                            || (settlementDate >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        // tp spans issue to maturity and bp spans issue to settlement; the date
                        // order checked above keeps yearFraction from reordering them.
                        double tp = yearFraction(basis, ctx.issue,
                                                 ctx.maturity, ctx.work);
                        double bp = yearFraction(basis, ctx.issue,
                                                 ctx.settlement, ctx.work);
                        // Issue rate 0.06, tp 1.0, bp 0.5 and price 100 give (106 / 103 - 1) /
                        // 0.5, about 0.0583.
                        double value = 1.0 / (tp - bp)
                                       * ((100 + tp * issueRate * 100)
                                          / (price + bp * issueRate * 100)
                                          - 1);

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;

            case 29 :
                // Yield of a regular coupon bond: same arguments as the price case, with price in
                // place of yield. prepareCoupons type 0 runs first, then solveYield searches for
                // the yield whose bondPrice matches the price.
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    Operand rateArg = nextArg;
                    double  rate    = rateArg.getNumber();

                    nextArg = nextArg.next;

                    Operand priceArg = nextArg;
                    double  price    = priceArg.getNumber();

                    nextArg = nextArg.next;

                    Operand redemptionArg = nextArg;
                    double  redemption    = redemptionArg.getNumber();

                    nextArg = nextArg.next;
                    ctx.frequency = (int) nextArg.getNumber();
                    ctx.basis     = (args == 7) ? (int) nextArg.next.getNumber()
                            : 0;

                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || (rate < 0) || (price <= 0) || (redemption <= 0)
                            || (!((ctx.frequency == 1)
                                  || (ctx.frequency == 2)
                                  || (ctx.frequency == 4))) || (ctx.basis < 0)
                            || (ctx.basis > 4)
                            || (settlementDate >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        prepareCoupons(ctx, 0);

                        double value =
                            solveYield(ctx, rate, price,
                                              redemption, 0);

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;

            // The six cases from here all validate through accruedDaysCheck and then report one
            // coupon-schedule quantity for the settlement date, measured on the schedule anchored
            // at maturity's month and day.
            case 9 :
                if (accruedDaysCheck(ctx, args)) {
                    // The result is the latest coupon date on or before settlement, left in
                    // ctx.work.
                    prevCouponDate(ctx.settlement, ctx.maturity, ctx.frequency,
                                   ctx.basis, ctx.work);

                    Operand result = ctx.top;
                    double value  = ctx.work.serial;

                    result.type   = 1;
                    result.number = value;
                }

                return;

            case 8 :
                if (accruedDaysCheck(ctx, args)) {
                    Operand result = ctx.top;
                    // Counts coupons from the one preceding settlement up to maturity. Settlement
                    // 10 March 2024, maturity 15 June 2026 and frequency 2 give a previous coupon
                    // of 15 December 2023 and 30 * 2 / 12 = 5.
                    double value = couponCount(ctx.settlement, ctx.maturity,
                                               ctx.frequency, ctx.basis,
                                               ctx.work);

                    result.type   = 1;
                    result.number = value;
                }

                return;

            case 7 :
                if (accruedDaysCheck(ctx, args)) {
                    // The result is the schedule date following the one on or before settlement,
                    // left in ctx.work.
                    advanceCouponDate(ctx.settlement, ctx.maturity,
                                      ctx.frequency, ctx.basis, ctx.work);

                    Operand result = ctx.top;
                    double value  = ctx.work.serial;

                    result.type   = 1;
                    result.number = value;
                }

                return;

            case 6 :
                if (accruedDaysCheck(ctx, args)) {
                    Operand result = ctx.top;
                    // Days from settlement to the next coupon under the chosen basis.
                    double value = daysToNextCoupon(ctx.settlement,
                                                    ctx.maturity,
                                                    ctx.frequency, ctx.basis,
                                                    ctx.work);

                    result.type   = 1;
                    result.number = value;
                }

                return;

            case 5 :
                if (accruedDaysCheck(ctx, args)) {
                    Operand result = ctx.top;
                    // Length in days of the coupon period containing settlement: fixed for bases
                    // 0, 2, 3 and 4, and actual for basis 1.
                    double value = couponPeriodDays(ctx.settlement,
                                                    ctx.maturity,
                                                    ctx.frequency, ctx.basis,
                                                    ctx.work);

                    result.type   = 1;
                    result.number = value;
                }

                return;

            case 4 :
                if (accruedDaysCheck(ctx, args)) {
                    Operand result = ctx.top;
                    // Days from the previous coupon date to settlement.
                    double value = accruedDays(ctx.settlement, ctx.maturity,
                                               ctx.frequency, ctx.basis,
                                               ctx.work);

                    result.type   = 1;
                    result.number = value;
                }

                return;

            case 11 :
                // No break follows, so this index falls into the next case with sumPrincipal set
                // to 1, and the shared loop adds principal instead of interest.
                sumPrincipal = 1;
            case 10 : {
                // Reads rate, period count, present value, first and last period, and the
                // payment-timing flag; all except rate and present value are truncated to whole
                // numbers.
                if (ctx.evalCells(args)) {
                    Operand result    = ctx.top;
                    double  rateArg   = result.getNumber();
                    Operand nextArg   = result.next;
                    int     nperArg   = (int) nextArg.getNumber();
                    Operand pvArg     = nextArg.next;
                    double  pvValue   = pvArg.getNumber();
                    Operand startArg  = pvArg.next;
                    int     startPer  = (int) startArg.getNumber();
                    Operand endArg    = startArg.next;
                    int     endPer    = (int) endArg.getNumber();
                    Operand typeArg   = endArg.next;
                    int     whenDueFi = (int) typeArg.getNumber();

                    // These arguments carry no basis, so ctx.basis is reset to the default 0
                    // before the check.
                    ctx.basis = 0;

                    // Rate, present value and period count must be positive, timing must be 0 or
                    // 1, and 1 <= start <= end <= periods; the basis tests pass trivially after
                    // the reset above.
                    if ((rateArg <= 0) || (pvValue <= 0) || (nperArg <= 0)
                            || ((whenDueFi != 0) && (whenDueFi != 1))
                            || (ctx.basis < 0) || (ctx.basis > 4)
                            || (startPer < 1) || (endPer < startPer)
                            || (endPer > nperArg)) {
                        result.setError((short) 6);

                        return;
                    }

                    // setPayment writes the periodic payment into the result operand, and the loop
                    // below reads it back.
                    FunctionToken.setPayment(result, rateArg, nperArg, pvValue,
                                            null, whenDueFi == 1);

                    // If setPayment left type 4 in the result, that operand is returned unchanged.
                    if (((FormatSample) result).type != 4) {
                        double payment   = ((FormatSample) result).number;
                        double total     = 0;
                        double principal = pvValue;

                        // The loop starts at period 1 even when start is later, because each
                        // period's interest depends on the balance carried from all earlier
                        // periods. Only periods from start to end are added to the total.
                        for (int i = 1; i <= endPer; i++) {
                            // With payments at the start, period 1 carries no interest. Otherwise
                            // interest is the negated balance times rate: for rate 0.1, balance
                            // 1000 and payment P, interest is -100, the principal part is P + 100,
                            // and the balance becomes 1100 + P.
                            double interest = ((whenDueFi == 1) && (i == 1))
                                              ? 0
                                              : -principal * rateArg;
                            double princ    = payment - interest;

                            principal += princ;

                            // Periods before start still update the balance but add nothing to the
                            // total.
                            if (i >= startPer) {
                                if (sumPrincipal != 0) {
                                    total += princ;
                                } else {
                                    total += interest;
                                }
                            }
                        }

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = total;
                    }
                }

                return;
            }
            case 12 : {
                // Discount rate of a security: (redemption - price) over redemption times the year
                // fraction, with basis read only in the five-argument form.
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    Operand priceArg = nextArg;
                    double  price    = priceArg.getNumber();

                    nextArg = nextArg.next;

                    Operand redemptionArg = nextArg;
                    double  redemption    = redemptionArg.getNumber();
                    int     basis         = args == 5
                                            ? (int) nextArg.next.getNumber()
                                            : 0;

                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || (price <= 0) || (redemption <= 0) || (basis < 0)
                            || (basis > 4)
                            || (settlementDate >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        // Price 97, redemption 100 and a fraction of 0.5 give 3 / 50 = 0.06.
                        double value = (redemption - price)
                                       / (redemption
                                          * yearFraction(basis, ctx.settlement,
                                                         ctx.maturity,
                                                         ctx.work));

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;
            }
            case 25 : {
                // Amount received at maturity for a fully invested security: investment divided by
                // one minus discount times the year fraction.
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    Operand investmentArg = nextArg;
                    double  investment    = investmentArg.getNumber();

                    nextArg = nextArg.next;

                    Operand discountArg = nextArg;
                    double  discount    = discountArg.getNumber();
                    int     basis       = args == 5
                                          ? (int) nextArg.next.getNumber()
                                          : 0;

                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || (investment <= 0) || (discount <= 0) || (basis < 0)
                            || (basis > 4)
                            || (settlementDate >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        // Investment 1000, discount 0.05 and fraction 0.5 give 1000 / 0.975, about
                        // 1025.64.
                        double value = investment
                                       / (1
                                          - discount
                                            * yearFraction(basis,
                                                ctx.settlement, ctx.maturity,
                                                ctx.work));

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;
            }
            case 23 : {
                // Price of a discounted security: redemption reduced by discount times redemption
                // times the year fraction.
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    Operand discountArg = nextArg;
                    double  discount    = discountArg.getNumber();

                    nextArg = nextArg.next;

                    Operand redemptionArg = nextArg;
                    double  redemption    = redemptionArg.getNumber();
                    int     basis         = (args == 5)
                                            ? (int) nextArg.next.getNumber()
                                            : 0;

                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || (discount <= 0) || (redemption <= 0)
                            || (basis < 0) || (basis > 4)
                            || (settlementDate >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        // Discount 0.05, redemption 100 and fraction 0.5 give 100 - 2.5 = 97.5.
                        double value = redemption - discount * redemption
                                       * yearFraction(basis, ctx.settlement,
                                                      ctx.maturity, ctx.work);

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;
            }
            case 13 : {
                // Duration of a coupon bond. Reads settlement, maturity, coupon rate, yield and
                // frequency, plus basis in the six-argument form, and leaves the work to
                // bondDuration, which reads the dates, frequency and basis stored in ctx.
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    Operand couponRateArg = nextArg;
                    double  couponRate    = couponRateArg.getNumber();

                    nextArg = nextArg.next;

                    Operand yieldArg = nextArg;
                    double  yield    = yieldArg.getNumber();

                    nextArg = nextArg.next;
                    ctx.frequency = (int) nextArg.getNumber();
                    ctx.basis     = (args == 6) ? (int) nextArg.next.getNumber()
                            : 0;

                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || (couponRate < 0) || (yield < 0)
                            || (!((ctx.frequency == 1)
                                  || (ctx.frequency == 2)
                                  || (ctx.frequency == 4))) || (ctx.basis < 0)
                            || (ctx.basis > 4)
                            || (settlementDate >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        double value = bondDuration(ctx, couponRate, yield);

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;
            }
            case 16 : {
                // Same inputs and checks as the previous case; the bondDuration result is then
                // divided by one plus the periodic yield.
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    Operand couponRateArg = nextArg;
                    double  couponRate    = couponRateArg.getNumber();

                    nextArg = nextArg.next;

                    Operand yieldArg = nextArg;
                    double  yield    = yieldArg.getNumber();

                    nextArg = nextArg.next;
                    ctx.frequency = (int) nextArg.getNumber();
                    ctx.basis     = (args == 6) ? (int) nextArg.next.getNumber()
                            : 0;

                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || (couponRate < 0) || (yield < 0)
                            || (!((ctx.frequency == 1)
                                  || (ctx.frequency == 2)
                                  || (ctx.frequency == 4))) || (ctx.basis < 0)
                            || (ctx.basis > 4)
                            || (settlementDate >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        // A duration of 4 with yield 0.08 and frequency 2 gives 4 / 1.04, about
                        // 3.846.
                        double value = bondDuration(ctx, couponRate, yield)
                                       / (1 + yield / ctx.frequency);

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;
            }
            case 18 : {
                // Price with an odd first period: reads settlement, maturity, issue, first coupon,
                // rate, yield, redemption and frequency, plus basis in the nine-argument form.
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    Operand issueDateArg = nextArg;
                    int     issueDate    = (int) issueDateArg.getNumber();

                    nextArg = nextArg.next;

                    Operand firstCouponArg = nextArg;
                    int     firstCoupon    = (int) firstCouponArg.getNumber();

                    nextArg = nextArg.next;

                    Operand rateArg = nextArg;
                    double  rate    = rateArg.getNumber();

                    nextArg = nextArg.next;

                    Operand yieldArg = nextArg;
                    double  yield    = yieldArg.getNumber();

                    nextArg = nextArg.next;

                    Operand redemptionArg = nextArg;
                    double  redemption    = redemptionArg.getNumber();

                    nextArg = nextArg.next;
                    ctx.frequency = (int) nextArg.getNumber();
                    ctx.basis     = (args == 9) ? (int) nextArg.next.getNumber()
                            : 0;

                    // Besides the range checks, requires issue on or before settlement, settlement
                    // before the first coupon, and the first coupon before maturity.
                    // prepareCoupons type 1 counts from ctx.couponDate and relies on this order.
                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || !ctx.issue.setSerialDate(issueDate, 0)
                            || !ctx.couponDate.setSerialDate(firstCoupon, 0)
                            || (rate < 0) || (yield < 0) || (redemption <= 0)
                            || (!((ctx.frequency == 1)
                                  || (ctx.frequency == 2)
                                  || (ctx.frequency == 4))) || (ctx.basis < 0)
                            || (ctx.basis > 4) || (issueDate > settlementDate)
                            || (settlementDate >= firstCoupon)
                            || (firstCoupon >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        // Type 1 fills couponCount, couponsAfter and fraction; bondPrice type 1
                        // discounts using them without subtracting accrued interest.
                        prepareCoupons(ctx, 1);

                        double value = bondPrice(ctx, rate, yield, redemption,
                                                 1);

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;
            }
            case 19 : {
                // Yield with an odd first period: same layout and checks as the previous case,
                // with price in place of yield, solved by solveYield over bondPrice type 1.
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    Operand issueDateArg = nextArg;
                    int     issueDate    = (int) issueDateArg.getNumber();

                    nextArg = nextArg.next;

                    Operand firstCouponArg = nextArg;
                    int     firstCoupon    = (int) firstCouponArg.getNumber();

                    nextArg = nextArg.next;

                    Operand rateArg = nextArg;
                    double  rate    = rateArg.getNumber();

                    nextArg = nextArg.next;

                    Operand priceArg = nextArg;
                    double  price    = priceArg.getNumber();

                    nextArg = nextArg.next;

                    Operand redemptionArg = nextArg;
                    double  redemption    = redemptionArg.getNumber();

                    nextArg = nextArg.next;
                    ctx.frequency = (int) nextArg.getNumber();
                    ctx.basis     = (args == 9) ? (int) nextArg.next.getNumber()
                            : 0;

                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || !ctx.issue.setSerialDate(issueDate, 0)
                            || !ctx.couponDate.setSerialDate(firstCoupon, 0)
                            || (rate < 0) || (price <= 0) || (redemption <= 0)
                            || (!((ctx.frequency == 1)
                                  || (ctx.frequency == 2)
                                  || (ctx.frequency == 4))) || (ctx.basis < 0)
                            || (ctx.basis > 4) || (issueDate > settlementDate)
                            || (settlementDate >= firstCoupon)
                            || (firstCoupon >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        prepareCoupons(ctx, 1);

                        double value = solveYield(ctx, rate, price,
                                                         redemption, 1);

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;
            }
            case 24 : {
                // Price of a security paying interest at maturity: reads settlement, maturity,
                // issue, rate and yield, plus basis in the six-argument form.
                if (ctx.evalCells(args)) {
                    Operand result         = ctx.top;
                    int     settlementDate = (int) result.getNumber();
                    Operand nextArg        = result.next;
                    int     maturityDate = (int) nextArg.getNumber();

                    nextArg = nextArg.next;

                    Operand issueDateArg = nextArg;
                    int     issueDate    = (int) issueDateArg.getNumber();

                    nextArg = nextArg.next;

                    Operand rateArg = nextArg;
                    double  rate    = rateArg.getNumber();

                    nextArg = nextArg.next;

                    Operand yieldArg = nextArg;
                    double  yield    = yieldArg.getNumber();
                    int     basis    = args == 6
                                       ? (int) nextArg.next.getNumber()
                                       : 0;

                    if (!ctx.settlement.setSerialDate(settlementDate, 0)
                            || !ctx.maturity.setSerialDate(maturityDate, 0)
                            || !ctx.issue.setSerialDate(issueDate, 0)
                            || (rate < 0) || (yield < 0) || (basis < 0)
                            || (basis > 4)
                            || (settlementDate >= maturityDate)) {
                        result.setError((short) 6);
                    } else {
                        double sf = yearFraction(basis, ctx.settlement,
                                                 ctx.maturity, ctx.work);
                        // Face value plus interest from issue to maturity, discounted over
                        // settlement to maturity, less interest already accrued from issue to
                        // settlement. Rate 0.06, yield 0.05 and fractions of 1.0, 0.5 and 0.5 give
                        // 106 / 1.025 - 3, about 100.41.
                        double value = (100
                                        + yearFraction(basis, ctx.issue,
                                                       ctx.maturity,
                                                       ctx.work) * rate * 100)
                                       / (1 + sf * yield)
                                       - yearFraction(basis, ctx.issue,
                                                      ctx.settlement,
                                                      ctx.work) * rate * 100;

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;
                    }
                }

                return;
            }
            case 34 : {
                // Year fraction between two dates, with basis read only in the three-argument
                // form; ctx.issue and ctx.settlement hold the two dates.
                if (ctx.evalCells(args)) {
                    Operand result    = ctx.top;
                    int     startDate = (int) result.getNumber();
                    Operand nextArg   = result.next;
                    int     endDate   = (int) nextArg.getNumber();
                    int     basis     = (args == 3)
                                        ? (int) nextArg.next.getNumber()
                                        : 0;

                    if (ctx.issue.setSerialDate((double) startDate, 0)
                            && ctx.settlement.setSerialDate((double) endDate, 0)
                            && (basis >= 0) && (basis <= 4)) {
                        // Reversed or equal dates are swapped so the earlier one comes first;
                        // equal dates yield 0 either way. The swap exchanges the two DateTimeParts
                        // references held by ctx, not their contents.
                        if (startDate >= endDate) {
                            int temp = startDate;

                            startDate = endDate;
                            endDate   = temp;

                            DateTimeParts tempDate = ctx.issue;

                            ctx.issue      = ctx.settlement;
                            ctx.settlement = tempDate;
                        }

                        double value = yearFraction(basis, ctx.issue,
                                                    ctx.settlement, ctx.work);

                        ((FormatSample) result).type   = 1;
                        ((FormatSample) result).number = value;

                        return;
                    }

                    result.setError((short) 6);

                    return;
                }

                return;
            }
            // Indexes without a case leave the operands untouched.
            default :
                break;
        }
    }

    /**
     * Days from the previous coupon date to settlement. The previous coupon is first written into
     * work. Bases 0 and 4 then count with daysBetween360 (its flag is true only for basis 4),
     * while bases 1 to 3 take the actual serial difference.
     */
    private static double accruedDays(DateTimeParts settlement,
                                      DateTimeParts maturity, int frequency,
                                      int basis, DateTimeParts work) {

        double nc;

        prevCouponDate(settlement, maturity, frequency, basis, work);

        if ((basis == 0) || (basis == 4)) {
            // Captured before daysBetween360 is called, so the test below uses settlement's day as
            // it stood before that call.
            short settlementDay = settlement.day;

            // work holds the previous coupon date from the call above, so this counts from it to
            // settlement.
            nc = FunctionToken.daysBetween360(work, settlement, basis == 4);

            // For annual coupons anchored on 28 or 29 February under basis 0, a settlement on the
            // 31st gets one extra day.
            if ((basis == 0) && (frequency == 1) && (maturity.month == 2)
                    && (maturity.day >= 28) && (settlementDay == 31)) {
                nc = nc + 1;
            }

            // A negative count is clamped to 0.
            if (nc < 0) {
                nc = 0;
            }
        } else {
            nc = settlement.serial - work.serial;
        }

        return nc;
    }

    /**
     * Weighted average time of the discounted cash flows per 100 face, in years. periods is the
     * number of remaining coupons and e the fraction of a period until the next one; coupon i
     * falls at time i + e and redemption at periods - 1 + e.
     */
    private double bondDuration(EvalContext ctx, double couponRate,
                                double yield) {

        int    periods  = (int) couponCount(ctx.settlement, ctx.maturity,
                                            ctx.frequency, ctx.basis,
                                            ctx.work);
        double e        = daysToNextCoupon(ctx.settlement, ctx.maturity,
                                           ctx.frequency, ctx.basis, ctx.work)
                          / couponPeriodDays(ctx.settlement, ctx.maturity,
                                             ctx.frequency, ctx.basis,
                                             ctx.work);
        // The redemption flow starts both sums: its present value, and that value times its time.
        double presentValue = 100 / Math.pow(1 + yield / ctx.frequency,
                                             periods - 1 + e);
        double total = presentValue * (periods - 1 + e);

        // Adds each coupon of 100 * couponRate / frequency, discounted at the periodic yield.
        for (int i = 0; i < periods; i++) {
            double time = i + e;
            double curr = 100 * couponRate
                          / (ctx.frequency
                             * Math.pow(1 + yield / ctx.frequency, time));

            presentValue += curr;
            total        += curr * time;
        }

        // Dividing by frequency converts periods to years. With one coupon left, e 0.5 and
        // frequency 2, both flows fall at time 0.5, so the ratio is 0.5 and the result is 0.25.
        return total / presentValue / ctx.frequency;
    }

    /**
     * Fills the coupon figures that bondPrice reads, so it must run first with the same type. Type
     * 0 serves a regular schedule; type 1 serves a schedule with an odd first period.
     */
    private void prepareCoupons(EvalContext ctx, int type) {
        if (type == 0) {
            // ctx.issue is used as scratch for the coupon date preceding settlement, replacing any
            // issue date it held.
            prevCouponDate(ctx.settlement, ctx.maturity, ctx.frequency,
                           ctx.basis, ctx.issue);

            // Same count as couponCount: months from that coupon to maturity times frequency,
            // divided by 12 in integer arithmetic. A previous coupon of 15 December 2023, maturity
            // 15 June 2026 and frequency 2 give 30 * 2 / 12 = 5.
            ctx.couponCount = (12 * (ctx.maturity.year - ctx.issue.year)
                               + (ctx.maturity.month - ctx.issue.month)) * ctx.frequency;
            ctx.couponCount /= 12;

            // One period length c scales both the fraction to the next coupon and the accrued
            // fraction, so under bases 0 and 4 fraction plus accrued equals 1.
            double c = couponPeriodDays(ctx.settlement, ctx.maturity,
                                        ctx.frequency, ctx.basis, ctx.work);

            ctx.fraction = daysToNextCoupon(ctx.settlement, ctx.maturity,
                                            ctx.frequency, ctx.basis, ctx.work)
                           / c;
            ctx.accrued = accruedDays(ctx.settlement, ctx.maturity,
                                                ctx.frequency, ctx.basis,
                                                    ctx.work) / c;
        } else {
            // couponCount measures whole periods from the schedule date on or before the first
            // coupon to maturity; the + 1 adds one more.
            ctx.couponCount = (int) couponCount(ctx.couponDate, ctx.maturity,
                    ctx.frequency, ctx.basis, ctx.cursor) + 1;

            // cursorNext receives the first schedule date after settlement.
            advanceCouponDate(ctx.settlement, ctx.maturity, ctx.frequency,
                              ctx.basis, ctx.cursorNext);

            // The + 1 terms cancel, leaving the whole periods between the schedule date after
            // settlement and the one on or before the first coupon. If the next schedule date
            // after settlement lies one period before the first coupon, couponsAfter is 1.
            ctx.couponsAfter =
                ((int) couponCount(ctx.cursorNext, ctx.maturity,
                                   ctx.frequency, ctx.basis, ctx.cursor) + 1)
                - ctx.couponCount;
            // fraction is the share of the current schedule period left after settlement.
            ctx.fraction = daysToNextCoupon(ctx.settlement, ctx.maturity,
                                            ctx.frequency, ctx.basis,
                                                ctx.work) / couponPeriodDays(
                                                    ctx.settlement,
                                                        ctx.maturity,
                                                            ctx.frequency,
                                                                ctx.basis,
                                                                    ctx.work);
        }
    }

    /**
     * Evaluates two cells, a start date and a month count, and shifts the start date in work by
     * that many months, keeping the day where the target month allows. Returns false, with error 6
     * on the first operand, when the date does not convert or the shift leaves the supported
     * range.
     */
    private static boolean addMonths(EvalContext ctx, DateTimeParts work) {
        if (ctx.evalCells(2)) {
            Operand opStartDate = ctx.top;
            int     startDate   = (int) opStartDate.getNumber();
            Operand opMonths    = opStartDate.next;
            int     months      = (int) opMonths.getNumber();

            if (work.setSerialDate((double) startDate, 0)) {
                // A day of 0 is read as the last day of the month before, wrapping into the
                // previous year for January.
                if (work.day == 0) {
                    work.month--;

                    if (work.month <= 0) {
                        work.month += 12;
                        work.year--;
                    }

                    work.day = DateTimeParts.monthLength(work.month,
                            work.year);
                }

                // month can be any int here; values of 0 or less go through the next branch and
                // positive ones through the branch after it.
                int month = work.month + months;

                if (month <= 0) {
                    // Bounds a backward shift by the months counted from 1900 to the start. From
                    // May 2000, a shift of -1210 months gives month -1205, and 1205 >= 100 * 12 +
                    // 5 rejects it, while -1205 months is allowed.
                    if (-month >= (work.year - 1900) * 12 + work.month) {
                        opStartDate.setError((short) 6);

                        return false;
                    }

                    // Stored unnormalized; the while loop below folds it into 1 to 12.
                    work.month = (short) month;
                }

                if (month > 0) {
                    // Carries whole years out of the month, so month 15 from a 2024 start becomes
                    // March 2025; years past 9999 are rejected.
                    int year = work.year + (month - 1) / 12;

                    work.month = (short) ((month - 1) % 12 + 1);

                    if (year > 9999) {
                        opStartDate.setError((short) 6);

                        return false;
                    }

                    work.year = (short) year;
                }

                // Adds 12 and removes a year until month is at least 1, so month -2 from a 2024
                // start becomes October 2023.
                while (work.month < 1) {
                    work.year--;
                    work.month += 12;
                }

                short daysInMonth = DateTimeParts.monthLength(work.month,
                    work.year);

                // A day past the end of the target month is clamped, so 31 January plus one month
                // gives the last day of February.
                if (work.day > daysInMonth) {
                    work.day = daysInMonth;
                }

                // The serial is rebuilt from the edited fields; if that fails, error 6 is set
                // below.
                if (work.computeDateSerial()) {
                    return true;
                }
            }

            opStartDate.setError((short) 6);
        }

        return false;
    }

    /**
     * Validation shared by the three cases that take settlement, maturity and one value. It
     * evaluates three cells, stores the dates in the given holders and the third value in
     * ctx.rate. It sets error 6 for an unconvertible date, a non-positive value, settlement after
     * maturity, or a span above one year under basis 1.
     */
    private boolean addMonthsCheck(EvalContext ctx,
                                   DateTimeParts settlement,
                                   DateTimeParts maturity,
                                   DateTimeParts work) {

        if (ctx.evalCells(3)) {
            Operand settlementArg  = ctx.top;
            int     settlementDate = (int) settlementArg.getNumber();
            Operand nextArg        = settlementArg.next;
            int     maturityDate   = (int) nextArg.getNumber();

            nextArg  = nextArg.next;
            ctx.rate = nextArg.getNumber();

            // The settlement > maturity test comes before yearFraction in the || chain, so
            // yearFraction never sees reversed dates here. Under basis 1, 1 January 2023 to 1
            // January 2024 gives exactly 1.0 and passes, while one more day gives 366 / 365.5 and
            // fails.
            if (!settlement.setSerialDate(settlementDate, 0)
                    || !maturity.setSerialDate(maturityDate, 0)
                    || (ctx.rate <= 0) || (settlementDate > maturityDate)
                    || (yearFraction(1, settlement, maturity, work) > 1.0)) {
                settlementArg.setError((short) 6);

                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Price per 100 face from the figures prepareCoupons stored, discounting at the periodic yield
     * y = yield / frequency and paying coupons of 100 * rate / frequency.
     */
    private double bondPrice(EvalContext ctx, double rate, double yield,
                             double redemption, int type) {

        double e    = 0;
        double r    = rate / ctx.frequency;
        double y    = yield / ctx.frequency;
        double curr = 0;
        double p;
        int    i    = 0;

        if (type == 0) {
            i = 0;
            p = 0;

            for (; i < ctx.couponCount; i++) {
                e = i;
                // Type 0 discounts coupon i at exponent i + fraction, for i from 0 to couponCount
                // - 1.
                p += 100 * r / Math.pow(1 + y, e + ctx.fraction);
            }

            // Redemption is discounted at the same exponent as the last coupon.
            curr = redemption / Math.pow(1 + y, ctx.couponCount - 1
                                               + ctx.fraction);

            // The accrued coupon since the previous coupon date is subtracted to give the clean
            // price. One coupon left, fraction 0.5, accrued 0.5, rate 0.1, yield 0.1 and frequency
            // 2 give 105 / 1.05^0.5 - 2.5, about 99.97.
            return p + (curr - 100 * r * ctx.accrued);
        } else {
            i = 1;
            p = 0;

            for (; i <= ctx.couponCount; i++) {
                // Type 1 shifts every exponent by couponsAfter, so the first coupon is discounted
                // couponsAfter whole periods beyond the schedule date after settlement.
                e = i - 1 + ctx.couponsAfter + ctx.fraction;
                p += 100 * r / Math.pow(1 + y, e);
            }

            curr = redemption / Math.pow(1 + y, ctx.couponCount - 1
                                               + ctx.couponsAfter
                                               + ctx.fraction);

            // No accrued amount is subtracted in type 1.
            return p + curr;
        }
    }

    // Secant search for the yield at which the bond price matches the given price.
    private double solveYield(EvalContext ctx, double rate, double price,
                              double redemption, int type) {

        // Brackets the yield between 0 and 0.1 using bondPrice at both ends, so the ctx figures
        // from prepareCoupons must already be in place and stay unchanged during the search.
        double priceAtZero = bondPrice(ctx, rate, 0.0, redemption, type);
        double low         = 0.0;
        double lowPrice    = priceAtZero;
        double high        = 0.1;
        double highPrice   = bondPrice(ctx, rate, 0.1, redemption, type);
        double guess       = 0.0;
        // The search gives up after 100 rounds and returns its last guess without reporting an
        // error.
        int    iterations  = 100;

        while (iterations-- > 0) {
            // Interpolates the target price linearly between the two bracket prices. Prices of 110
            // at 0 and 100 at 0.1 with a target of 105 give 0.05.
            guess = low + (price - lowPrice) / (highPrice - lowPrice)
                          * (high - low);

            // A guess above the bracket slides it upward: the old high becomes low and the guess
            // becomes the new high.
            if (guess > high) {
                lowPrice  = highPrice;
                low       = high;
                high      = guess;
                highPrice = bondPrice(ctx, rate, guess, redemption, type);
            } else if (guess > low + 0.8 * (high - low)) {
                // A guess in the top fifth of the bracket raises low.
                low      = guess;
                lowPrice = bondPrice(ctx, rate, guess, redemption, type);
            } else if (guess > low) {
                // A guess in the lower four fifths lowers high, so the example's 0.05 becomes the
                // new high.
                high      = guess;
                highPrice = bondPrice(ctx, rate, guess, redemption, type);
            } else {
                // A guess at or below low collapses high onto low and restarts low at the guess.
                // When the guess is not positive, it is replaced by 0 and low takes the cached
                // price at yield 0.
                highPrice = lowPrice;
                high      = low;

                if (guess <= 0.0) {
                    guess    = 0.0;
                    low      = 0.0;
                    lowPrice = priceAtZero;
                } else {
                    low      = guess;
                    lowPrice = bondPrice(ctx, rate, guess, redemption, type);
                }
            }

            // Stops once the two bracket prices agree to within about 1e-14 of lowPrice.
            if (Math.abs(lowPrice - highPrice) < 1e-14 * lowPrice) {
                break;
            }
        }

        return guess;
    }

    /**
     * Closed-form price (type 0) or yield (type 1) for a schedule whose last interest date falls
     * off the regular coupon dates. Walks the regular schedule from the date on or before the last
     * interest date to maturity, summing three fractions of each period's length: days from the
     * last interest date in duration, days before settlement in accrued, and days after settlement
     * in dsc.
     */
    private double solveRate(EvalContext ctx, int type, double redemption,
                             double rate, double yieldOrPrice) {

        int    i        = 0;
        double dsc      = 0;
        double duration = 0;
        double accrued  = 0;

        // cursor starts on the schedule date on or before the last interest date; cursor and
        // cursorNext are swapped by reference as the walk advances.
        prevCouponDate(ctx.couponDate, ctx.maturity, ctx.frequency,
                       ctx.basis, ctx.cursor);

        // Each pass covers one schedule period, from cursor to cursorNext, with c as its length in
        // days.
        while (ctx.cursor.serial < ctx.maturity.serial) {
            advanceCouponDate(ctx.cursor, ctx.maturity, ctx.frequency,
                              ctx.basis, ctx.cursorNext);

            double c = couponPeriodDays(ctx.cursor, ctx.maturity,
                                        ctx.frequency, ctx.basis, ctx.work);

            // The first period counts only from the last interest date. It has no branch for
            // settlement at or before cursor, because the calling cases require settlement on or
            // after the last interest date, which prevCouponDate places on or after cursor.
            if (i == 0) {
                double dnc = daysToNextCoupon(ctx.couponDate, ctx.maturity,
                                              ctx.frequency, ctx.basis,
                                                  ctx.work);

                duration += dnc / c;

                // If settlement falls after this period's end, the whole counted span goes to
                // accrued; otherwise it is split at settlement. With a last interest date 60 days
                // into a 180-day basis-0 period, settlement 30 days later and maturity at the
                // period's end, duration gets 120/180, accrued 30/180 and dsc 90/180.
                if (ctx.settlement.serial > ctx.cursorNext.serial) {
                    accrued += dnc / c;
                } else {
                    double acd = daysToNextCoupon(ctx.settlement,
                                                  ctx.maturity, ctx.frequency,
                                                  ctx.basis, ctx.work);

                    accrued += (dnc - acd) / c;
                    dsc     += acd / c;
                }
            } else {
                double dnc = daysToNextCoupon(ctx.cursor, ctx.maturity,
                                              ctx.frequency, ctx.basis,
                                                  ctx.work);

                duration += dnc / c;

                // Later periods go wholly to accrued when settlement follows them, wholly to dsc
                // when settlement is at or before their start, and are split otherwise.
                if (ctx.settlement.serial > ctx.cursorNext.serial) {
                    accrued += dnc / c;
                } else if (ctx.settlement.serial <= ctx.cursor.serial) {
                    dsc += dnc / c;
                } else {
                    double acd = daysToNextCoupon(ctx.settlement,
                                                  ctx.maturity, ctx.frequency,
                                                  ctx.basis, ctx.work);

                    accrued += (dnc - acd) / c;
                    dsc     += acd / c;
                }
            }

            // The swap turns cursorNext into the new cursor; the old object is reused as the next
            // destination.
            DateTimeParts temp = ctx.cursor;

            ctx.cursor     = ctx.cursorNext;
            ctx.cursorNext = temp;

            i++;
        }

        // Price: redemption plus the coupon over duration, discounted over dsc at the simple
        // periodic yield, less the accrued coupon. With the fractions above, rate 0.1, yield 0.1,
        // frequency 2 and redemption 100: 103.333 / 1.025 - 0.833, about 99.98.
        if (type == 0) {
            return ((redemption + duration * 100 * rate / ctx.frequency)
                    / (1 + dsc * yieldOrPrice / ctx.frequency))
                   - (accrued * 100 * rate / ctx.frequency);
        }

        // Yield: the gain from price plus accrued coupon to redemption plus coupon, relative to
        // price plus accrued coupon and annualised over dsc. With the same fractions and price
        // 100: (103.333 - 100.833) / 100.833 * 2 / 0.5, about 0.0992.
        return (((redemption + duration * 100 * rate / ctx.frequency)
                 - (yieldOrPrice + accrued * 100 * rate / ctx.frequency))
                     / (yieldOrPrice + accrued * 100 * rate / ctx.frequency))
                         * (ctx.frequency / dsc);
    }

    /**
     * Writes into dest the schedule date after the one on or before settlement. It moves 12 /
     * frequency months forward, then restores maturity's day, or the month's last day when
     * maturity is on its month end or the day does not exist.
     */
    private static void advanceCouponDate(DateTimeParts settlement,
                                          DateTimeParts maturity,
                                          int frequency, int basis,
                                          DateTimeParts dest) {

        prevCouponDate(settlement, maturity, frequency, basis, dest);

        // 12 / frequency is 12, 6 or 3 for the allowed frequencies, so at most one year carry is
        // needed.
        dest.month += 12 / frequency;

        if (dest.month > 12) {
            dest.year++;
            dest.month -= 12;
        }

        dest.computeDateSerial();
        DateTimeParts.monthLength(dest.month, dest.year);

        // Maturity on 28 February 2025 is the last day of its month, so a coupon moved into
        // February 2024 becomes the 29th.
        dest.day = maturity.day;

        short oldDays = DateTimeParts.monthLength(maturity.month,
            maturity.year);
        short newDays = DateTimeParts.monthLength(dest.month, dest.year);

        if ((maturity.day == oldDays) || (dest.day > newDays)) {
            dest.day = newDays;
        }

        if (dest.day > newDays) {
            dest.day = newDays;
        }

        dest.computeDateSerial();
    }

    /**
     * Number of whole coupon periods from the schedule date on or before from up to to, computed
     * from year and month fields. The int product is divided by 12 in integer arithmetic, so the
     * result is a whole number returned as a double; cur is overwritten with that schedule date.
     */
    static double couponCount(DateTimeParts from, DateTimeParts to,
                              int frequency, int basis, DateTimeParts cur) {

        prevCouponDate(from, to, frequency, basis, cur);

        int coupons = (12 * (to.year - cur.year) + (to.month - cur.month))
                      * frequency;

        return coupons / 12;
    }

    /**
     * Writes into dest the latest date on or before from on the schedule anchored at to's month
     * and day, stepping 12 / frequency months. It first places the anchor in from's year, or the
     * year before if that lands after from, then jumps forward by whole periods and corrects
     * backward in the loop.
     */
    private static void prevCouponDate(DateTimeParts from, DateTimeParts to,
                                       int frequency, int basis,
                                       DateTimeParts dest) {

        dest.year  = from.year;
        dest.month = to.month;
        dest.day   = to.day;

        dest.computeDateSerial();

        if (dest.serial > from.serial) {
            dest.year--;
        }

        // Counts whole periods between the anchor and from, floored by integer division. An anchor
        // of 15 June 2023, from of 10 March 2024 and frequency 2 give 9 * 2 / 12 = 1, so dest
        // moves six months to 15 December 2023.
        int numberOfCoupons = ((from.month - dest.month)
                               + (12 * (from.year - dest.year))) * frequency;

        numberOfCoupons /= 12;

        // The anchor lies at most 12 months before from, so the jump is at most 12 months and one
        // year carry suffices.
        dest.month += (((12 * numberOfCoupons)) / frequency);

        if (dest.month > 12) {
            dest.year++;
            dest.month -= 12;
        }

        dest.computeDateSerial();

        // origDay is the length of to's month, used to tell whether to is on its month end.
        short origDay = DateTimeParts.monthLength(to.month, to.year);

        do {
            short currentDays = DateTimeParts.monthLength(dest.month,
                                                          dest.year);

            // End-of-month rule: when to is the last day of its month, each schedule date takes
            // its own month's last day, so a 30 June maturity gives 31 December coupons. A day
            // that does not exist in the month is clamped.
            if ((to.day == origDay) || (dest.day > currentDays)) {
                dest.day = currentDays;
            }

            // A candidate in from's month but later in the month is one period too far, so the
            // code steps back, restores the day and reruns the checks. continue in this do-while
            // jumps to the true condition and loops again.
            if ((from.month == dest.month) && (from.year == dest.year)
                    && (from.day < dest.day)) {
                dest.month -= 12 / frequency;

                if (dest.month < 1) {
                    dest.year--;
                    dest.month += 12;
                }

                dest.day = to.day;

                continue;
            }

            if (dest.day > currentDays) {
                dest.day = currentDays;
            }

            dest.computeDateSerial();

            // A candidate still after from is stepped back a period and rechecked; the loop
            // returns only once dest is on or before from.
            if (dest.serial > from.serial) {
                dest.month -= 12 / frequency;

                if (dest.month <= 0) {
                    dest.year--;
                    dest.month += 12;
                }

                dest.day = to.day;

                dest.computeDateSerial();
            } else {
                dest.computeDateSerial();

                return;
            }
        } while (true);
    }

    /**
     * Fraction of a year between d1 and d2 under the basis codes used throughout. Basis 1 divides
     * actual days by a year length chosen from the years spanned; 2 and 3 divide actual days by
     * 360 or 365; 4 and every other value use daysBetween360 over 360.
     */
    static double yearFraction(int basis, DateTimeParts d1, DateTimeParts d2,
                               DateTimeParts tmp) {

        double e = 365;
        double f = 0;

        // Reversed dates are exchanged by rewriting both objects through setSerialDate, so callers
        // passing context fields see those fields reordered afterwards.
        if (d1.serial > d2.serial) {
            double temp = d1.serial;

            d1.setSerialDate(d2.serial, 0);
            d2.setSerialDate(temp, 0);
        }

        switch (basis) {

            case 1 :                // Actual/actual
                f = d2.serial - d1.serial;

                // Within one year, the divisor is that year's length.
                if (d1.year == d2.year) {
                    if (((d1.year & 3) == 0)
                            && ((d1.year % 100) != 0
                                || ((d1.year % 400) == 0) || (d1.year == 1900))) {
                        e = 366;
                    } else {
                        e = 365;
                    }
                } else if (d1.year + 1 == d2.year) {
                    if (((d1.year & 3) == 0)
                            && ((d1.year % 100) != 0
                                || ((d1.year % 400) == 0) || (d1.year == 1900))) {
                        // For spans from a leap year into the next, spans up to 365 days, or of
                        // exactly 366 ending before March, divide by 365 when starting in March or
                        // later and by 366 otherwise; longer spans use 365.5. From 1 November 2024
                        // to 1 February 2025, 92 days divide by 365.
                        if ((f <= 365) || ((f == 366) && (d2.month < 3))) {
                            e = (d1.month >= 3) ? 365
                                                : 366;
                        } else {
                            e = 365.5;
                        }
                    } else if (((d2.year & 3) == 0)
                               && ((d2.year % 100) != 0
                                   || ((d2.year % 400) == 0)
                                   || (d2.year == 1900))) {
                        // For spans ending in a leap year, spans up to 365 days, or of exactly 366
                        // starting in March or later, divide by 365 when ending before 29 February
                        // and by 366 otherwise; longer spans use 365.5. From 1 December 2023,
                        // ending on 1 February 2024 uses 365 and ending on 1 March 2024 uses 366.
                        if ((f <= 365) || ((f == 366) && (d1.month >= 3))) {
                            e = (d2.month <= 2)
                                && ((d2.month != 2) || (d2.day != 29)) ? 365
                                : 366;
                        } else {
                            e = 365.5;
                        }
                    } else {
                        // Neither year is a leap year.
                        e = 365;
                    }
                } else {
                    // For three or more calendar years, the divisor is the average year length
                    // over every year from d1's to d2's, inclusive.
                    double leapYears  = 0;
                    double totalYears = 0;

                    for (int y = d1.year; y <= d2.year; y++) {
                        totalYears++;

                        if (((y & 3) == 0)
                                && ((y % 100) != 0 || ((y % 400) == 0)
                                    || (y == 1900))) {
                            leapYears++;
                        }
                    }

                    // 1 June 2019 to 1 June 2022 spans four years with one leap year, so e is
                    // 365.25 and 1096 days give about 3.0007.
                    e = 365 + (leapYears / totalYears);
                }

                f /= e;
                break;

            case 2 :                // Actual/360
                // The int casts drop any fractional part of the serials before subtracting; 180
                // days give 0.5.
                f = ((int) d2.serial - (int) d1.serial) / 360.0;
                break;

            case 3 :                // Actual/365
                f = ((int) d2.serial - (int) d1.serial) / 365.0;
                break;

            case 4 :                // 30/360 European
                f = FunctionToken.daysBetween360(d1, d2, true) / 360.0;
                break;

            default :
                // Basis 0 and any value outside 1 to 4 land here, with daysBetween360's flag
                // false.
                f = FunctionToken.daysBetween360(d1, d2, false) / 360.0;
                break;
        }

        return f;
    }

    /**
     * Coupon period length in days for the period containing settlement: 360 / frequency by
     * default (bases 0, 2 and 4), 365 / frequency for basis 3, and the actual day gap between the
     * surrounding schedule dates for basis 1.
     */
    private static double couponPeriodDays(DateTimeParts settlement,
                                           DateTimeParts maturity,
                                           int frequency, int basis,
                                           DateTimeParts tmp) {

        double cd = 360.0 / frequency;

        if (basis == 1) {               // Actual/Actual
            // Under basis 1, tmp first holds the next schedule date and then the previous one,
            // which it keeps on return.
            advanceCouponDate(settlement, maturity, frequency, basis, tmp);

            double nextDate = tmp.serial;

            prevCouponDate(settlement, maturity, frequency, basis, tmp);

            cd = nextDate - tmp.serial;
        } else if (basis == 3) {        // Actual/365
            // Frequency 4 gives 91.25 here, against 90 by default.
            cd = 365.0 / frequency;
        }

        return cd;
    }

    /**
     * Days from settlement to the next schedule date. Bases 0 and 4 take the 30-day period length
     * less the accruedDays count; other bases take the actual serial gap. tmp is left on the
     * previous or the next schedule date, respectively.
     */
    private static double daysToNextCoupon(DateTimeParts settlement,
                                           DateTimeParts maturity,
                                           int frequency, int basis,
                                           DateTimeParts tmp) {

        double nc = 0;

        if ((basis == 0) || (basis == 4)) {
            nc = accruedDays(settlement, maturity, frequency, basis, tmp);

            double cd = couponPeriodDays(settlement, maturity, frequency,
                                         basis, tmp);

            // A 180-day period with 40 days accrued leaves 140.
            nc = cd - nc;
        } else {
            advanceCouponDate(settlement, maturity, frequency, basis, tmp);

            nc = tmp.serial - settlement.serial;
        }

        return nc;
    }
}
