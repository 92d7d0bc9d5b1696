/*
 * Extends the base formula compiler so that an operator or one-argument function can be fused with
 * the token just pushed before it. pushRelNode and pushOp compare tailToken by exact class against
 * four classes loaded by name in the constructor. When the tail is an array-flagged reference or a
 * constant, they build one combined token, copy the operand into it and swap it in with
 * replaceNode; otherwise they append a standalone token with linkNode. createNode picks the class
 * of a cell-reference token from its opcode bits, and replaceNode keeps the chain, head, tail and
 * token stack pointing at the new token.
 */
package com.f1j.calc.ops;

import com.quavivan.calc.FormulaFunction;
import com.quavivan.calc.FormulaToken;
import com.quavivan.calc.FormulaNode;
import com.quavivan.calc.RelCellRef;
import com.quavivan.calc.TokenRenderer;
import com.elrevia.util.FormatSample;
import com.elrevia.util.Mapper;

public class CalcEngine extends com.quavivan.calc.CalcEngine {
    /**
     * Static so each name lookup happens once; matching uses == on getClass(), so a subclass of
     * any of these four classes never matches.
     */
    static Class numberNodeClass = null;
    static Class rangeNodeClass = null;
    static Class nameNodeClass = null;
    static Class pointerNodeClass = null;

    public CalcEngine() {
        try {
            // Token classes are resolved once by name and shared by all instances; pushRelNode
            // compares tokens against them by exact class.
            if (numberNodeClass == null) {
                numberNodeClass = Class.forName(Mapper.m_strMap[14]);
            }

            if (rangeNodeClass == null) {
                rangeNodeClass = Class.forName(Mapper.m_strMap[15]);
            }

            if (nameNodeClass == null) {
                nameNodeClass = Class.forName(Mapper.m_strMap[16]);
            }

            if (pointerNodeClass == null) {
                pointerNodeClass = Class.forName(Mapper.m_strMap[17]);
            }

        } catch (ClassNotFoundException ex) {
            // NoClassDefFoundError is an Error, so the constructor declares no checked exception
            // while still failing when a class name cannot be resolved.
            throw new NoClassDefFoundError(ex.getLocalizedMessage());
        }
    }

    /**
     * Sets the opcode, then rebuilds any base-36 reference through createNode so that its concrete
     * class agrees with the new opcode.
     */
    protected void setNodeFlags(FormulaToken node, short opcode) {
        node.setType(opcode);
        short type = (short) node.type;
        // fold the 64..95 and 96..127 opcode variants back onto the base opcode
        if (type >= 64) {
            if (type <= 95) {
                type -= 32;
            } else if (type <= 127) {
                type -= 64;
            }
        }

        // Examples: 68 is in 64..95 and folds to 36, 100 is in 96..127 and folds to 36, and 36
        // stays 36, so all three variants are rebuilt here.
        if (type == 36) {
            RelCellRef oldNode = (RelCellRef) node;

            // The unfolded type is passed on, so createNode can still tell which variant it is
            // building.
            RelCellRef newNode = createNode(oldNode.row, oldNode.col, oldNode.relRow, oldNode.relCol, (short) ((FormulaToken) oldNode).type, oldNode.index);
            this.replaceNode(node, newNode);
        }

    }

    /**
     * Builds a reference token whose class depends on the type bits masked by 96 and on the two
     * relative flags, then copies coordinates and flags into it.
     */
    private static RelCellRef createNode(int dx, int dy, boolean colRelative, boolean rowRelative, short templateType, int position) {
        boolean decimal = (templateType & 96) == 64;
        // Example: 68 & 96 is 64, giving RangeNode, or RangeProductNode when both flags are true;
        // 36 & 96 is 32 and 100 & 96 is 96, so both become a plain RelCellRef carrying that type.
        RelCellRef newNode = decimal ? !colRelative || !rowRelative ? new RangeNode(position) : new RangeProductNode(position) : new RelCellRef(templateType, position);
        newNode.set(dx, dy, colRelative, rowRelative);
        return newNode;
    }

    /**
     * Compiles the operator identified by ctx.id. Add, subtract, multiply, divide and negate after
     * an array-flagged reference replace that reference with a fused node; add, subtract, multiply
     * and divide after a constant fuse into a constant node. Every other case appends a standalone
     * operator token.
     */
    protected void pushRelNode(TokenRenderer ctx, int position) {
        this.updateNodeStyles(ctx);
        FormulaToken finalResult = null;
        RelCellRef baseNode = null;
        NumberNode constNode = null;
        FormulaToken replacement = null;
        boolean exact = false;
        boolean relative = false;
        boolean isConst = false;
        // Read before any replacement; the fused path uses it to correct tokenTop, because
        // operator and operand collapse into one token.
        int oldOpCount = ctx.getArgCount();
        // With an empty chain no flag is set, so every operator takes its standalone branch.
        if (this.tailToken != null) {
            Class c = this.tailToken.getClass();
            // A subclass of these classes, such as a fused node built earlier, counts as neither a
            // reference nor a constant.
            if (c == numberNodeClass || c == rangeNodeClass || c == nameNodeClass) {
                baseNode = (RelCellRef) this.tailToken;
                exact = baseNode.isArrayRef;
                // relative is true only when both row and column are relative; a reference with
                // just one relative coordinate takes the other variant.
                relative = baseNode.relRow && baseNode.relCol;
            } else if (c == pointerNodeClass) {
                // constNode is set only on this branch, and the constant branches below read it
                // only when isConst is true.
                constNode = (NumberNode) this.tailToken;
                isConst = true;
            }
        }

        // where possible the operator is fused with the preceding reference or constant token
        switch (ctx.id) {
            case 3:
                if (exact) {
                    // Example for add: an absolute array reference gives RangeSumNode, a fully
                    // relative one gives RangeAddNode, a constant gives ConstAddNode, and anything
                    // else gives a standalone BlankNode.
                    replacement = !relative ? new RangeSumNode(position) : new RangeAddNode(position);
                } else if (isConst) {
                    replacement = new ConstAddNode(position);
                } else {
                    finalResult = new BlankNode(position);
                }
                break;
            case 4:
                if (exact) {
                    replacement = !relative ? new SubtractRange(position) : new RangeSubNode(position);
                } else if (isConst) {
                    replacement = new SubtractConst(position);
                } else {
                    finalResult = new Subtract(position);
                }
                break;
            case 5:
                if (exact) {
                    replacement = !relative ? new MultiplyRange(position) : new MultiplyRef(position);
                } else if (isConst) {
                    replacement = new MultiplyConst(position);
                } else {
                    finalResult = new Multiply(position);
                }
                break;
            case 6:
                if (exact) {
                    replacement = !relative ? new DivideRange(position) : new DivideRef(position);
                } else if (isConst && constNode.value != (double) 0.0F) {
                    replacement = new DivideConst(position);
                } else {
                    finalResult = new Divide(position);
                }
                break;
            case 7:
                // Ids 7 to 18 and 20 never fuse; they always append their own token.
                finalResult = new ArrayNode(position);
                break;
            case 8:
                finalResult = new DepthNode(position);
                break;
            case 9:
                finalResult = new ResetNode(position);
                break;
            case 10:
                finalResult = new ZeroNode(position);
                break;
            case 11:
                finalResult = new FrameNode(position);
                break;
            case 12:
                finalResult = new RowNode(position);
                break;
            case 13:
                finalResult = new MarkNode(position);
                break;
            case 14:
                finalResult = new LevelNode(position);
                break;
            case 15:
                finalResult = new SpanNode(position);
                break;
            case 16:
                finalResult = new CountNode(position);
                break;
            case 17:
                finalResult = new UndoNode(position);
                break;
            case 18:
                finalResult = new NoOpNode(position);
                break;
            case 19:
                // Negate fuses only with an array-flagged reference, never with a constant.
                if (!exact) {
                    finalResult = new Negate(position);
                } else {
                    replacement = !relative ? new NegateRange(position) : new NegateRef(position);
                }
                break;
            case 20:
                finalResult = new TagNode(position);
                break;
            default:
                break;
        }

        if (replacement != null) {
            // Reference-based replacements take the base reference's row, column and relative
            // flags; the constant replacements take the constant's value instead.
            if (replacement instanceof RelCellRef) {
                ((RelCellRef) replacement).set(baseNode.row, baseNode.col, baseNode.relRow, baseNode.relCol);
            } else {
                ((NumberNode) replacement).value = constNode.value;
            }

            // tokenTop moves by 1 minus the argument count, so for a two-argument operator it
            // drops by one slot before the tail token is swapped out.
            this.tokenTop += 1 - oldOpCount;
            this.replaceNode(this.tailToken, replacement);
        } else {
            // The count is read again from ctx and passed as 1 minus it, the same form
            // pushValueNode uses when it passes 1 for a single pushed value.
            this.linkNode(finalResult, 1 - ctx.getArgCount());
        }

    }

    /**
     * Only opcode 22 is handled here, as a PushZero token linked with the caller's operand count;
     * every other opcode goes to the base class, which links its own token, hence the early
     * return.
     */
    protected void pushNodeWith(short opcode, int pos, int opCount) {
        FormulaToken result = null;
        switch (opcode) {
            case 22:
                result = new PushZero(pos);
                break;
            default:
                super.pushNodeWith(opcode, pos, opCount);
                return;
        }

        this.linkNode(result, opCount);
    }

    /**
     * Same fusion rule as pushRelNode for one-argument functions; unknown function numbers fall
     * through to the base class.
     */
    protected void pushOp(int fob, short contextId, int pos) {
        FormulaNode finalResult = null;
        RelCellRef baseNode = null;
        boolean exact = false;
        boolean relative = false;
        if (this.tailToken != null) {
            Class c = this.tailToken.getClass();
            if (c == numberNodeClass || c == rangeNodeClass || c == nameNodeClass) {
                baseNode = (RelCellRef) this.tailToken;
                exact = baseNode.isArrayRef;
                relative = baseNode.relRow && baseNode.relCol;
            }
        }

        // Looked up before the switch because the standalone tokens and the minArgs adjustment
        // both need it; the fused branches do not use it.
        FormulaFunction function = FormulaFunction.getFunction(fob);
        RelCellRef result = null;
        // Only numbers 20 and 294 can fuse with a preceding array-flagged reference; the other
        // listed numbers always append a standalone call token.
        switch (fob) {
            case 20:
                if (exact) {
                    result = !relative ? new SqrtRange(pos) : new SqrtRef(pos);
                } else {
                    finalResult = new FunctionCall(function, pos);
                }
                break;
            case 21:
                finalResult = new FunctionApply(function, pos);
                break;
            case 22:
                finalResult = new FunctionDispatch(function, pos);
                break;
            case 24:
                finalResult = new FunctionEvaluate(function, pos);
                break;
            case 26:
                finalResult = new FunctionExecute(function, pos);
                break;
            case 63:
                finalResult = new FunctionInvoke(function, pos);
                break;
            case 294:
                if (exact) {
                    result = !relative ? new FuncRange(pos) : new FuncRef(pos);
                } else {
                    finalResult = new FuncConst(function, pos);
                }
                break;
            default:
                super.pushOp(fob, contextId, pos);
                return;
        }

        // Fused path: tokenTop is left unchanged, matching the zero net stack change of a
        // one-argument function.
        if (result != null) {
            result.set(baseNode.row, baseNode.col, baseNode.relRow, baseNode.relCol);
            this.replaceNode(this.tailToken, result);
        } else {
            // Uses the function's minimum argument count, not the count in the formula; for
            // example, minArgs 1 passes 0 and minArgs 2 passes -1.
            this.linkNode(finalResult, 1 - function.minArgs);
        }

    }

    /**
     * Builds a reference token through createNode, so decimalType selects RangeNode,
     * RangeProductNode or RelCellRef by the same rule as setNodeFlags, and links it as one pushed
     * value.
     */
    protected void pushNumericConst(int colOffset, int rowOffset, boolean firstColRel, boolean lastColRel, short decimalType, int pos) {
        this.linkNode(createNode(colOffset, rowOffset, firstColRel, lastColRel, decimalType, pos), 1);
    }

    /**
     * Turns the sample into a literal token by its type: 1 gives a number, 2 gives a string built
     * from the text's characters, 3 gives a boolean from isNonZero, and 4 gives a ShortLiteral
     * holding the error code.
     */
    protected void pushValueNode(FormatSample addr, int pos) {
        FormulaToken result = null;
        switch ((short) addr.type) {
            case 1:
                result = new NumberNode(addr.number, pos);
                break;
            case 2:
                result = new StringLiteral(addr.text.chars, 0, addr.text.count, pos);
                break;
            case 3:
                result = new BooleanLiteral(addr.isNonZero(), pos);
                break;
            case 4:
                result = new ShortLiteral(addr.getErrorCode(), pos);
                break;
            // Any other type, including an empty sample, still pushes one value, as a PushZero
            // token.
            default:
                result = new PushZero(pos);
        }

        this.linkNode(result, 1);
    }

    /**
     * Splices newNode into oldNode's place in the chain, the head and tail references and the
     * token stack, so later fusion and linking see only the new token.
     */
    protected void replaceNode(FormulaToken oldNode, FormulaToken newNode) {
        // Set first so that the chain continues past newNode once the links that pointed at
        // oldNode are redirected.
        newNode.next = oldNode.next;

        for (FormulaToken node = this.headToken; node != null; node = node.next) {
            node.replaceNext(oldNode, newNode);
        }

        if (this.headToken == oldNode) {
            this.headToken = newNode;
        }

        if (this.tailToken == oldNode) {
            this.tailToken = newNode;
        }

        // The loop visits slots tokenTop down to 0; index starts one higher because the
        // post-decrement in the test lowers it before the first read.
        int index = this.tokenTop + 1;

        while (index-- > 0) {
            if (this.tokenStack[index] == oldNode) {
                this.tokenStack[index] = newNode;
            }
        }

    }
}
