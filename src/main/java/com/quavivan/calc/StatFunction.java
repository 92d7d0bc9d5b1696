/*
 * Database statistic functions over a range filtered by a criteria range, each instance told apart
 * by a function code from 0 to 11. The no-argument constructor creates the twelve instances with
 * their ids and shared flags. evaluate takes the database, field and criteria operands from fargs
 * and has the context's Database build cells, find matching rows and accumulate totals. It then
 * picks or combines those totals by function code, writing a number or an error into the database
 * operand.
 */
package com.quavivan.calc;

import com.elrevia.util.F1Exception;

class StatFunction extends FormulaFunction {

	/**
	 * Selects the branch of evaluate's switch; codes 1 and 2 are the counting cases and get looser
	 * field and error handling.
	 */
	byte function;

	StatFunction() {
		StatFunction DAverage = new StatFunction((short) 42, (byte) 0);
		DAverage.flags = 4128;
		StatFunction DCount = new StatFunction((short) 40, (byte) 1);
		DCount.flags = 4128;
		StatFunction DCountA = new StatFunction((short) 199, (byte) 2);
		DCountA.flags = 4128;
		StatFunction DGet = new StatFunction((short) 235, (byte) 3);
		DGet.flags = 4128;
		StatFunction DMax = new StatFunction((short) 44, (byte) 4);
		DMax.flags = 4128;
		StatFunction DMin = new StatFunction((short) 43, (byte) 5);
		DMin.flags = 4128;
		StatFunction DProduct = new StatFunction((short) 189, (byte) 6);
		DProduct.flags = 4128;
		StatFunction DStd = new StatFunction((short) 45, (byte) 7);
		DStd.flags = 4128;
		StatFunction DStdP = new StatFunction((short) 195, (byte) 8);
		DStdP.flags = 4128;
		StatFunction DSum = new StatFunction((short) 41, (byte) 9);
		DSum.flags = 4128;
		StatFunction DVar = new StatFunction((short) 47, (byte) 10);
		DVar.flags = 4128;
		StatFunction DVarP = new StatFunction((short) 196, (byte) 11);
		DVarP.flags = 4128;
	}

	StatFunction(short ID, byte Function) {
		super(ID);
		function = Function;
	}

	public void evaluate(EvalContext EvalContext, Operand fargs[], int argc) {
		// The Database is created on first use and then kept on the context for later calls.
		if (EvalContext.database == null)
			EvalContext.database = new Database();
		// The three operands start at index argc, and the result overwrites the first of them.
		Operand result = fargs[argc];
		Operand Field = fargs[argc + 1];
		Operand Criteria = fargs[argc + 2];
		// Both the database and the criteria must be one range each; otherwise the result is
		// error 4.
		EvalContext.rangeBuffer.clear();
		// Both buffers are emptied and unbound from any sheet so that each call starts with no
		// ranges.
		EvalContext.rangeBuffer.sheet = null;
		EvalContext.errorHolder.clear();
		EvalContext.errorHolder.sheet = null;
		if (result.toRangeList(EvalContext.rangeBuffer) && Criteria.toRangeList(EvalContext.errorHolder)
				&& EvalContext.rangeBuffer.size() == 1 && EvalContext.errorHolder.size() == 1) {
			Field.evaluate(EvalContext);
			// A field of type 1 or 2 is accepted for every function, and type 0 only for codes 1
			// and 2, where it becomes a null field. Type 4 and any other type give error 3.
			if (((Operand) Field).type != 4
					&& ((function == 2 || function == 1) && ((Operand) Field).type == 0
							|| ((Operand) Field).type == 1 || ((Operand) Field).type == 2)) {
				if (((Operand) Field).type == 0)
					Field = null;
				EvalContext.database.setDatabaseRef(EvalContext.rangeBuffer);
				EvalContext.database.setCriteriaRef(EvalContext.errorHolder);
				try {
					// If buildCells fails with F1Exception, the call ends with error 3 before any
					// row matching.
					EvalContext.database.buildCells();
				} catch (F1Exception f1exception) {
					result.setError((short) 3);
					return;
				}
				EvalContext.database.findMatchingRows();
				EvalContext.database.computeStatistic(EvalContext, result, Field);
				// If computeStatistic left type 4 in the result, non-counting functions return it
				// unchanged; counting functions overwrite it below.
				if (((Operand) result).type == 4 && function != 2 && function != 1)
					return;
				switch (function) {
				case 0: // '\0'
					// If totalCount is not positive, or outside Lotus mode matchedCount is not
					// positive, the result is error 2. Lotus mode divides sumValues by totalCount;
					// otherwise sumNumeric is divided by matchedCount.
					if (EvalContext.database.totalCount > 0.0D) {
						if (EvalContext.sheet.lotusEvaluation) {
							double davg = EvalContext.database.sumValues / EvalContext.database.totalCount;
							((Operand) result).type = 1;
							((Operand) result).number = davg;
						} else if (EvalContext.database.matchedCount > 0.0D) {
							double davg = EvalContext.database.sumNumeric / EvalContext.database.matchedCount;
							((Operand) result).type = 1;
							((Operand) result).number = davg;
						} else {
							result.setError((short) 2);
						}
					} else {
						result.setError((short) 2);
					}
					break;

				case 9: // '\t'
					// Lotus mode returns sumValues; otherwise it returns sumNumeric.
					double dsum = EvalContext.sheet.lotusEvaluation ? EvalContext.database.sumValues
							: EvalContext.database.sumNumeric;
					((Operand) result).type = 1;
					((Operand) result).number = dsum;
					break;

				case 5: // '\005'
					// Min and max fall back to 0 when totalCount is not positive.
					double dmin = EvalContext.database.totalCount <= 0.0D ? 0.0D : EvalContext.database.minValue;
					((Operand) result).type = 1;
					((Operand) result).number = dmin;
					break;

				case 4: // '\004'
					double dmax = EvalContext.database.totalCount > 0.0D ? EvalContext.database.maxValue : 0.0D;
					((Operand) result).type = 1;
					((Operand) result).number = dmax;
					break;

				case 3: // '\003'
					// A single match with a non-empty cell copies that cell. Otherwise a
					// totalCount above 1 gives error 6, and anything else gives error 3.
					if (EvalContext.database.matchCount == 1.0D
							&& EvalContext.database.cellHolder.type != 0) {
						boolean azField = false;
						if (!azField) {
							result.assignFrom(EvalContext.database.cellHolder);
							break;
						}
					}
					if (EvalContext.database.totalCount > 1.0D)
						result.setError((short) 6);
					else
						result.setError((short) 3);
					break;

				case 11: // '\013'
					if (EvalContext.database.numericCount > 0.0D) {
						// Population variance from the running sums: (n·Σx² − (Σx)²) / n² with n =
						// numericCount. For the values 2 and 4: n = 2, Σx² = 20, Σx = 6, giving
						// (40 − 36) / 4 = 1.
						double dvar = (EvalContext.database.numericCount * EvalContext.database.sumOfSquares - EvalContext.database.sumNumeric
								* EvalContext.database.sumNumeric)
								/ (EvalContext.database.numericCount * EvalContext.database.numericCount);
						((Operand) result).type = 1;
						((Operand) result).number = dvar;
					} else {
						result.setError((short) 2);
					}
					break;

				case 10: // '\n'
					if (EvalContext.database.numericCount > 1.0D) {
						// The sample form divides by n(n − 1) and needs n > 1; for 2 and 4 it
						// gives 4 / 2 = 2.
						double dvar = (EvalContext.database.numericCount * EvalContext.database.sumOfSquares - EvalContext.database.sumNumeric
								* EvalContext.database.sumNumeric)
								/ (EvalContext.database.numericCount * (EvalContext.database.numericCount - 1.0D));
						((Operand) result).type = 1;
						((Operand) result).number = dvar;
					} else {
						result.setError((short) 2);
					}
					break;

				case 8: // '\b'
					if (EvalContext.database.numericCount > 0.0D) {
						// Square root of the population variance; for 2 and 4 that is 1.
						double dstd = Math.sqrt((EvalContext.database.numericCount * EvalContext.database.sumOfSquares - EvalContext.database.sumNumeric
								* EvalContext.database.sumNumeric)
								/ (EvalContext.database.numericCount * EvalContext.database.numericCount));
						((Operand) result).type = 1;
						((Operand) result).number = dstd;
					} else {
						result.setError((short) 2);
					}
					break;

				case 7: // '\007'
					if (EvalContext.database.numericCount > 1.0D) {
						// Square root of the sample variance, again needing at least two numbers;
						// for 2 and 4 it is about 1.414.
						double dstd = Math.sqrt((EvalContext.database.numericCount * EvalContext.database.sumOfSquares - EvalContext.database.sumNumeric
								* EvalContext.database.sumNumeric)
								/ (EvalContext.database.numericCount * (EvalContext.database.numericCount - 1.0D)));
						((Operand) result).type = 1;
						((Operand) result).number = dstd;
					} else {
						result.setError((short) 2);
					}
					break;

				case 6: // '\006'
					// The product is 0 when totalCount is not positive.
					double dproduct = EvalContext.database.totalCount > 0.0D ? EvalContext.database.product : 0.0D;
					((Operand) result).type = 1;
					((Operand) result).number = dproduct;
					break;

				case 2: // '\002'
					// Code 2 returns totalCount and code 1 returns matchedCount, even when
					// computeStatistic set an error earlier.
					double dcount = EvalContext.database.totalCount;
					((Operand) result).type = 1;
					((Operand) result).number = dcount;
					break;

				case 1: // '\001'
					double dpcount = EvalContext.database.matchedCount;
					((Operand) result).type = 1;
					((Operand) result).number = dpcount;
					break;
				}
			} else {
				result.setError((short) 3);
			}
		} else {
			result.setError((short) 4);
		}
	}
}
