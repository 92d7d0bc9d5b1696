/*
 * Aggregate for GCD when gcd is true and for LCM otherwise: each value is converted to a number,
 * rejected if negative, and folded into result using Euclid's method on longs. The first failure
 * sets error, after which all later values are ignored. resetState must run first, because it
 * picks the starting result, and result then writes either that value or the error.
 */
package com.quavivan.calc;

import com.elrevia.util.FormatSample;
import com.elrevia.util.Group;

final class GcdLcmFunction extends AggregateBase {
    double result;
    boolean gcd;
    short error;
    /**
     * Upper limit for both the running result and the operand before they are cast to long;
     * exceeding it ends accumulation with error 7.
     */
    static final double MAX_SAFE = Double.longBitsToDouble(4845873199050653695L);

    GcdLcmFunction(boolean isGcd) {
        this.gcd = isGcd;
    }

    // Euclid's algorithm on the larger value's remainder
    static long gcd(long primary, long secondary) {
        while (true) {
            long remainder = primary > secondary ? primary % secondary : secondary % primary;
            if (remainder == 0L) {
                return primary > secondary ? secondary : primary;
            }

            // A remainder of 1 means the values are coprime, so 1 is returned without further
            // steps.
            if (remainder == 1L) {
                return 1L;
            }

            if (primary > secondary) {
                primary = remainder;
            } else {
                secondary = remainder;
            }
        }
    }

    /**
     * References use the same path, with the engine's recalcLock as the conversion group.
     */
    void accumulateRef(EvalContext ctx, Operand value) {
        this.accumulateValue(ctx.engine.recalcLock, value);
    }

    void accumulateValue(Group group, FormatSample value) {
        if (this.error == 0) {
            // A null value, or one that cannot be converted to a number, sets error 3.
            if (value != null && value.convertToNumber(group)) {
                double operand;
                if ((operand = value.number) < (double) 0.0F) {
                    this.error = 6;
                    return;
                }

                if (operand != (double) 0.0F) {
                    // For GCD a zero result means nothing has been counted yet, so the first
                    // positive operand becomes the result; for LCM a zero result came from a zero
                    // operand and stays zero.
                    if (this.result == (double) 0.0F) {
                        this.result = !this.gcd ? (double) 0.0F : operand;
                    } else if (this.result <= MAX_SAFE && operand <= MAX_SAFE) {
                        if (this.gcd) {
                            this.result = (double) gcd((long) this.result, (long) operand);
                        } else {
                            // Divides before multiplying to keep the product small; for example,
                            // with result 4 and operand 6, gcd is 2 and the result becomes 4 * (6
                            // / 2) = 12.
                            this.result = (double) ((long) this.result * ((long) operand / gcd((long) this.result, (long) operand)));
                        }
                    } else {
                        this.error = 7;
                    }
                } else if (!this.gcd) {
                    this.result = (double) 0.0F;
                }

            } else {
                this.error = 3;
            }
        }
    }

    void result(Operand ctx) {
        if (((FormatSample) ctx).type != 4) {
            if (this.error != 0) {
                ctx.setError(this.error);
            } else if (ctx.context.incomplete && !this.gcd) {
                ((FormatSample) ctx).type = 1;
                ((FormatSample) ctx).number = (double) 0.0F;
            } else {
                ((FormatSample) ctx).type = 1;
                ((FormatSample) ctx).number = this.result;
            }
        }

    }

    void resetState() {
        this.error = 0;
        // GCD starts at 0, the marker for no operand yet, and LCM starts at 1, so the first
        // operand x gives 1 * (x / 1) = x.
        this.result = this.gcd ? 0.0 : 1.0;
    }
}
