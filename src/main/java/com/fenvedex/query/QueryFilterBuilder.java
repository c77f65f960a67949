package com.fenvedex.query;

import com.fenvedex.io.TypeCodes;
import com.fenvedex.query.ast.AndNode;
import com.fenvedex.query.ast.BinaryComparison;
import com.fenvedex.query.ast.CastNode;
import com.fenvedex.query.ast.ComparisonNode;
import com.fenvedex.query.ast.ConstantNode;
import com.fenvedex.query.ast.Expression;
import com.fenvedex.query.ast.FieldNode;
import com.fenvedex.query.ast.MethodCallNode;
import com.fenvedex.query.ast.NotNode;
import com.fenvedex.query.ast.VariableNode;
import com.fenvedex.meta.accessor.PrimitiveType;
import com.fenvedex.jdo.ErrorMgr;

import java.util.ArrayList;

/*
 * Builds the node tree of a query filter from the tokens of a QueryTokenizer.
 * 
 * Parsing is done by a state machine instead of recursion: every state is
 * an integer code on an explicit state stack, and partially built nodes are
 * kept on a node stack until they are attached to the tree.
 * 
 * The public API is the parse() method.
 */
public final class QueryFilterBuilder implements TypeCodes {
  
  private static final int STATE_START = 0, STATE_EXPR = 1;
  
  /**
   * Each OPEN/CLOSE pair is one grammar level: the CLOSE state expands into the next level, and
   * the OPEN state loops on this level's operator tokens.
   */
  private static final int STATE_OPEN_A = 2, STATE_CLOSE_A = 3;
  private static final int STATE_OPEN_B = 4, STATE_CLOSE_B = 5;
  private static final int STATE_OPEN_C = 6, STATE_CLOSE_C = 7;
  private static final int STATE_OPEN_D = 8, STATE_CLOSE_D = 9;
  private static final int STATE_OPEN_E = 10, STATE_CLOSE_E = 11;
  private static final int STATE_OPEN_F = 12, STATE_CLOSE_F = 13;
  private static final int STATE_OPEN_G = 14, STATE_CLOSE_G = 15;
  private static final int STATE_OPEN_H = 16, STATE_CLOSE_H = 17;
  
  private static final int STATE_PATH = 18;
  private static final int STATE_PATH_TAIL = 19;
  private static final int STATE_PATH_END = 20;
  private static final int STATE_JOIN = 21;
  
  private static final int STATE_ARG = 22;
  private static final int STATE_ARG_END = 23;
  
  private static final int STATE_FILTER_END = 24;
  
  // A state that pops the top node from the node stack and makes it
  // the current root (see attachNode()).
  private static final int STATE_POP_NODE = -1;
  
  /**
   * Set by each parse() call; all parsing state lives in fields, so one instance runs one parse at
   * a time.
   */
  private QueryTokenizer tokens;
  
  // A stack of states (as integer codes), expanded one at a time
  // by the runState() method. States are pushed in the reverse order
  // of their processing.
  private int stateStack[] = new int[16];
  private int stateCount;
  // A stack of partially built nodes, waiting to be attached
  // to the tree by attachNode().
  private ArrayList nodeStack = new ArrayList(16);
  // The current root node; the result once parsing ends.
  private Expression root;
  
  // Parses a query filter from the given tokenizer.
  // Returns the tree representation which is a top Expression.
  public Expression parse(QueryTokenizer tokens){
    this.tokens = tokens;
    // Start with an empty node stack and a state stack
    // that contain the first (entry) state.
    stateCount = 0;
    // The state array is reused and only its count is reset; nodes left by an earlier parse that
    // threw are dropped here.
    nodeStack.clear();
    root = null;
    pushState(STATE_START);
    // Process the states one at a time; each may push further states.
    while (stateCount > 0){
      // A state is popped before it runs, so the states it pushes land above and run next, depth
      // first.
      runState(stateStack[--stateCount]);
    }
    return root;
  }
  
  /*
   * Dispatches a state code to the method that handles it.
   */
  private void runState(int state){
    switch (state){
      case STATE_START:
        expandRoot();
        break;
      case STATE_FILTER_END:
        checkEnd();
        break;
      case STATE_EXPR:
        expandAlias();
        break;
      case STATE_OPEN_A:
        readOpenA();
        break;
      case STATE_OPEN_B:
        readOpenB();
        break;
      case STATE_OPEN_C:
        readOpenC();
        break;
      case STATE_OPEN_D:
        readOpenD();
        break;
      case STATE_OPEN_E:
        readValue();
        break;
      case STATE_OPEN_F:
        readCall();
        break;
      case STATE_OPEN_G:
        readArgument();
        break;
      case STATE_OPEN_H:
        readArgList();
        break;
      case STATE_CLOSE_A:
        expandOpenB();
        break;
      case STATE_CLOSE_B:
        expandOpenC();
        break;
      case STATE_CLOSE_C:
        expandOpenD();
        break;
      case STATE_CLOSE_D:
        expandValue();
        break;
      case STATE_CLOSE_E:
        expandCall();
        break;
      case STATE_CLOSE_F:
        expandArgs();
       break;
      case STATE_CLOSE_G:
        expandArgList();
        break;
      case STATE_CLOSE_H:
        expandPath();
        break;
      case STATE_PATH:
        expandFilter();
        break;
      case STATE_PATH_TAIL:
        expandJoin();
        break;
      case STATE_PATH_END:
        expandResult();
        break;
      case STATE_JOIN:
        expandField();
        break;
      case STATE_ARG:
        expandArgEnd();
        break;
      case STATE_ARG_END:
        finishNode();
        break;
      case STATE_POP_NODE:
        attachNode();
        break;
      default:
        // Unknown codes are reported as an internal error, not as a query syntax error.
        throw ErrorMgr.newInternalException();
    }
  }
  
  /*
   * [ 0 ] filter:
   *   [ 1 ] expr
   */
  private void expandRoot(){
    pushState(STATE_EXPR);
  }
  
  // Pops the top node from the node stack and makes it the current root.
  // If the node accepts it, the previous root is attached to it first.
  private void attachNode(){
    // This runs after the states pushed above it, so root now holds the part parsed after this
    // node; it goes in slot 1, while pushNode put the earlier root in slot 0.
    Expression node = (Expression) nodeStack.remove(nodeStack.size() - 1);
    if (node.isBoolean(true)){
      root.attachTo(node, 1);
    }
    root = node;
  }
  
  // Adds a state code to the state stack, growing the stack when full.
  private void pushState(int code){
    int array[] = stateStack;
    int cnt = stateCount++;
    // The stack doubles: a push at count 16 on the 16-slot array copies it into a 32-slot array.
    if (cnt >= stateStack.length){
      array = new int[cnt << 1];
      System.arraycopy(stateStack, 0, array, 0, cnt);
      stateStack = array;
    }
    // Writes through the local, which points to the new array after growth.
    array[cnt] = code;
  }
  
  // Pushes a partially built node and schedules its attachment
  // to the tree (STATE_POP_NODE).
  private void pushNode(Expression node){
    // Slot 0 takes the root built so far, before the node waits on the stack.
    if (node.isBoolean(false)){
      root.attachTo(node, 0);
    }
    nodeStack.add(node);
    // POP_NODE is pushed after the node, so any state pushed later runs first and builds what
    // attachNode puts in slot 1.
    pushState(STATE_POP_NODE);
  }
  
  // Returns the top node of the node stack, or null if it is empty.
  private Expression peekNode(){
    ArrayList stack = nodeStack;
    int size = stack.size();
    if (size == 0){
      return null;
    } else {
      return (Expression) stack.get(size - 1);
    }
  }

  /*
   * [EXPR] [1]: 
   *   [2] open-a 
   *   [3] close-a
   */
  private void expandAlias(){
    pushState(STATE_OPEN_A);
    pushState(STATE_CLOSE_A);
  }
  
  /*
   * [OPEN A] [2]: 
   *   token 1, [3] close-a, [2] open-a
   */
  private void readOpenA(){
    // In LIFO order CLOSE_A parses the right operand, POP_NODE attaches it, then OPEN_A looks for
    // another token 1, so "x op y op z" groups from the left.
    Token token = tokens.nextIf(1);
    if (token != null){
      pushState(STATE_OPEN_A);
      pushNode(new AndNode(token));
      pushState(STATE_CLOSE_A);
    }
  }
  
  /*
   * [CLOSE A] [3]: 
   *   [4] open-b 
   *   [5] close-b
   */
  private void expandOpenB(){
    pushState(STATE_OPEN_B);
    pushState(STATE_CLOSE_B);
  }
  
  /*
   * [OPEN B] [4]: 
   *   token 2, [5] close-b, [4] open-b
   */
  private void readOpenB(){
    Token token = tokens.nextIf(2);
    if (token != null){
      pushState(STATE_OPEN_B);
      pushNode(new AndNode(token));
      pushState(STATE_CLOSE_B);
    }
  }
  
  /*
   * [CLOSE B] [5]: 
   *   [6] open-c 
   *   [7] close-c
   */
  private void expandOpenC(){
    pushState(STATE_OPEN_C);
    pushState(STATE_CLOSE_C);
  }
  
  /*
   * [OPEN C] [6]: 
   *   token 4 (its type set to 1), [7] close-c, [6] open-c
   */
  private void readOpenC(){
    Token token = tokens.nextIf(4);
    if (token != null){
      pushState(STATE_OPEN_C);
      // The node sees type 1, not the tokenizer's 4; readOpenD does the same with 5 and 2.
      token.type = 1;
      pushNode(new AndNode(token));
      pushState(STATE_CLOSE_C);
    }
  }
  
  /*
   * [CLOSE C] [7]: 
   *   [8] open-d 
   *   [9] close-d
   */
  private void expandOpenD(){
    pushState(STATE_OPEN_D);
    pushState(STATE_CLOSE_D);
  }
  
  /*
   * [OPEN D] [8]: 
   *   token 5 (its type set to 2), [9] close-d, [8] open-d
   */
  private void readOpenD(){
    Token token = tokens.nextIf(5);
    if (token != null){
      pushState(STATE_OPEN_D);
      token.type = 2;
      pushNode(new AndNode(token));
      pushState(STATE_CLOSE_D);
    }
  }
  
  /*
   * [CLOSE D] [9]: 
   *   [10] open-e 
   *   [11] close-e
   */
  private void expandValue(){
    pushState(STATE_OPEN_E);
    pushState(STATE_CLOSE_E);
  }
  
  /*
   * [OPEN E] [10]: 
   *   token 6 or 7, [11] close-e, [10] open-e
   */
  private void readValue(){
    Token token = tokens.nextIfAny(VALUE_STATES);
    if (token != null){
      pushState(STATE_OPEN_E);
      pushNode(new ComparisonNode(token));
      pushState(STATE_CLOSE_E);
    }
  }
  private static int VALUE_STATES[] = { 6, 7 };
  
  /*
   * [CLOSE E] [11]: 
   *   [12] open-f 
   *   [13] close-f
   */
  private void expandCall(){
    pushState(STATE_OPEN_F);
    pushState(STATE_CLOSE_F);
  }
  
  /*
   * [OPEN F] [12]: 
   *   token 8 to 11, [13] close-f, [12] open-f
   */
  private void readCall(){
    Token token = tokens.nextIfAny(CALL_STATES);
    if (token != null){
      pushState(STATE_OPEN_F);
      pushNode(new ComparisonNode(token));
      pushState(STATE_CLOSE_F);
    }
  }
  private static int CALL_STATES[] = { 8, 9, 10, 11 };
  
  /*
   * [CLOSE F] [13]: 
   *   [14] open-g 
   *   [15] close-g
   */
  private void expandArgs(){
    pushState(STATE_OPEN_G);
    pushState(STATE_CLOSE_G);
  }
  
  /*
   * [OPEN G] [14]: 
   *   token 15 or 16, [15] close-g, [14] open-g
   */
  private void readArgument(){
    Token token = tokens.nextIfAny(ARGUMENT_STATES);
    if (token != null){
      pushState(STATE_OPEN_G);
      pushNode(new BinaryComparison(token));
      pushState(STATE_CLOSE_G);
    }
  }
  private static int ARGUMENT_STATES[] = { 15, 16 };
  
  /*
   * [CLOSE G] [15]: 
   *   [16] open-h 
   *   [17] close-h
   */
  private void expandArgList(){
    pushState(STATE_OPEN_H);
    pushState(STATE_CLOSE_H);
  }
  
  /*
   * [OPEN H] [16]: 
   *   token 12 to 14, [17] close-h, [16] open-h
   */
  private void readArgList(){
    Token token = tokens.nextIfAny(ARG_LIST_STATES);
    if (token != null){
      pushState(STATE_OPEN_H);
      pushNode(new BinaryComparison(token));
      pushState(STATE_CLOSE_H);
    }
  }
  private static int ARG_LIST_STATES[] = { 12, 13, 14 };
  
  /*
   * [CLOSE H] [17]: 
   *   token 15 to 18, [17] close-h
   *   token 28 as a cast, [17] close-h
   *   token 28 as a variable, [20] path_end (unless "this"), [19] path_tail
   *   [18] path
   */
  private void expandPath(){
    Token token = tokens.nextIfAny(PATH_STATES);
    if (token != null){
      // The prefix node is pushed before CLOSE_H, so the operand parsed by CLOSE_H is attached to
      // it afterwards; repeated prefixes nest.
      pushNode(new NotNode(token));
      pushState(STATE_CLOSE_H);
    } else {
      if ((token = tokens.nextIf(28)) != null){
        // Token 28 is a cast only if it names a primitive type or the next token has type 19, 26,
        // 27 or 28; otherwise it starts a variable path.
        if (isSimpleFilter(token, tokens.nextToken(false))){
          pushNode(new CastNode(token));
          pushState(STATE_CLOSE_H);
        } else {
          // pushNode comes last, so its POP_NODE runs first and makes the variable the root before
          // PATH_END checks root for a VariableNode.
          pushState(STATE_PATH_TAIL);
          // For "this" PATH_END is skipped, so it is never turned into a method call; only
          // PATH_TAIL follows.
          if (!token.text.equals("this")){
            pushState(STATE_PATH_END);
          }
          pushNode(new VariableNode(token));
        }
      } else {
        pushState(STATE_PATH);
      }
    }
  }
  private static int PATH_STATES[] = { 15, 16, 17, 18 };
  
  // Checks whether the token names a primitive type or is followed
  // by a token of type 19, 26, 27 or 28.
  private static boolean isSimpleFilter(Token token, Token following){
    // A primitive type name is enough whatever follows; with no following token the answer is
    // false.
    if (PrimitiveType.forName(token.text, false) != null){
      return true;
    } else if (following == null){
      return false;
    } else {
      switch (following.type){
        case 19:
        case 26:
        case 27:
        case 28:
          return true;
        default:
          return false;
      }
    }
  }
  
  /*
   * [PATH] [18]: 
   *   token 27 as a constant
   *   token 26 as a variable, [20] path_end (unless "this"), [19] path_tail
   *   token 19, [0] filter, [24] filter_end, [19] path_tail
   */
  private void expandFilter(){
      Token token = tokens.nextToken(true);
      if (token == null){
        QueryCompiler.throwUnexpected(token, "filter");
      }
      final int type = token.type;
      if (type == 27){
        pushNode(new ConstantNode(token));
      } else if (type == 26){
        pushState(STATE_PATH_TAIL);
        if (!token.text.equals("this")){
          pushState(STATE_PATH_END);
        }
        pushNode(new VariableNode(token));
      } else if (type == 19){
        // Nested filter: START parses the inner expression, FILTER_END then requires token 20,
        // and PATH_TAIL lets token 24 access follow it.
        pushState(STATE_PATH_TAIL);
        pushState(STATE_FILTER_END);
        pushState(STATE_START);
      } else {
        QueryCompiler.throwUnexpected(token, "filter");
      }
  }
  
  /*
   * [PATH TAIL] [19]: 
   *   token 24, token 26 as a field, [20] path_end, [19] path_tail
   */   
  private void expandJoin(){
    Token token = tokens.nextIf(24);
    if (token != null){
      token = tokens.nextToken(true);
      // Token 24 must be followed by a token 26, which becomes the field name.
      if (token == null || token.type != 26){
        QueryCompiler.throwUnexpected(token, "filter");
      }
      // PATH_END is pushed after the node, so it runs before the node's POP_NODE and still finds
      // the FieldNode on top of the node stack.
      pushState(STATE_PATH_TAIL);
      pushNode(new FieldNode(token));
      pushState(STATE_PATH_END);
    }
  }

  /*
   * [PATH END] [20]: 
   *   token 19 (or a following token 28): turns the top field node or the
   *   root variable into a method call, then [21] join
   *   epsilon
   */
  private void expandResult(){
    // A token 19 is taken with nextIf; otherwise a call is formed only if nextToken(false) yields
    // a token 28, and with neither the path ends here.
    Token token0 = tokens.nextIf(19);
    if (token0 == null){
      token0 = tokens.nextToken(false);
      if (token0 == null || token0.type != 28){
        return;
      }
    }
    Expression node = peekNode();
    if (node instanceof FieldNode){
      MethodCallNode methods = ((FieldNode) node).toHandle();
      root.attachTo(methods, 0);
      // The FieldNode is replaced in place, so its pending POP_NODE now makes the method call the
      // root.
      nodeStack.set(nodeStack.size() - 1, methods);
    } else if (root instanceof VariableNode){
      // The variable is already root, so pushNode handles it as it does for any pushed node.
      pushNode(((VariableNode) root).toMethodNode());
    } else {
      QueryCompiler.throwUnexpected(token0, "filter");
    }
    // JOIN sits above the method node's POP_NODE, so arguments are added while that node is still
    // on top.
    pushState(STATE_JOIN);
  }
  
  /*
   * [JOIN] [21]: 
   *   token 20
   *   token 28 as a qualified path added to the top node
   *   [0] filter, [23] arg_end, [22] arg
   */
  private void expandField(){
      // Token 20 at once means an empty argument list.
      if (tokens.nextIf(20) == null){
        Token token = tokens.nextIf(28);
        if (token != null){
          Expression path = buildPath(token.text, token.position);
          path.addTo(peekNode());
        } else {
          // For each argument START parses it into root, ARG_END adds that root to the top node,
          // and ARG then expects token 20 to close or token 23 for another argument.
          pushState(STATE_ARG);
          pushState(STATE_ARG_END);
          pushState(STATE_START);
        }
    }
  }
  
  // Recursive conversion of a qualified name into a nested FieldNode/VariableNode path.
  private Expression buildPath(String name, int pos){
    // Splitting at the last dot makes the first name part the innermost node: "a.b.c" yields
    // FieldNode "c" holding FieldNode "b" holding VariableNode "a".
    final int dot = name.lastIndexOf(".");
    // End recursion if the name has no dot: a single VariableNode.
    if (dot < 0){
      return new VariableNode(name, pos);
    } // Otherwise create a FieldNode for the last part and build the front
    // part recursively, adding the front node to the field node.
    else {
      FieldNode field = new FieldNode(name.substring(dot + 1), pos + dot + 1);
      Expression front = buildPath(name.substring(0, dot), pos);
      front.addTo(field);
      return field;
    }
  }
  
  /*
   * [ARG] [22]: 
   *   token 20
   *   token 23, [0] filter, [23] arg_end, [22] arg
   */
  private void expandArgEnd(){
    if (tokens.nextIf(20) == null){
      Token token = tokens.nextToken(true);
      if (token != null && token.type == 23){
        pushState(STATE_ARG);
        pushState(STATE_ARG_END);
        pushState(STATE_START);
      } else {
        QueryCompiler.throwUnexpected(token, "filter");
      }
    }
  }
  
  /*
   * [ARG END] [23]: 
   *   adds the top node to the root
   */
  private void finishNode(){
    Expression node = peekNode();
    // The top node is the method node left by expandResult; the argument just parsed is in root.
    root.addTo(node);
  }

  /*
   * [FILTER END] [24]: 
   *   any token other than 20 fails
   */
  private void checkEnd(){
    Token token = tokens.nextToken(true);
    // Only token 20 is accepted; the end of input fails as well.
    if (token == null || token.type != 20){
      QueryCompiler.throwUnexpected(token, "filter");
    }
  }

}
