// Stand-in for Mixin's runtime: a small injector. The launcher hands it the mod's mixin classes; a stand-in method that a mixin targets calls it at the points the mixins name (HEAD, RETURN/TAIL, the INVOKE of a named call) with its own arguments.
package org.spongepowered.asm.mixin;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.bytebuddy.ByteBuddy;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.utility.OpenedClassReader;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

public final class Mixins {
    /** One handler method of a mixin class, at one point of one target method. */
    private record Handler(Class<?> target, String method, String point, String call, Method handler,
                           boolean cancellable, int index, boolean allArgs) {
    }

    /** A handler running on a mixin instance: its target, and the linked fields with the values copied in. */
    private record Call(Object target, Field[][] links, Object[] copied) {
    }

    private static final List<Handler> HANDLERS = new ArrayList<>();
    private static final List<String> ADDED = new ArrayList<>();
    /** Per mixin class, its instance for each target instance (weak, by identity). */
    private static final Map<Class<?>, Map<Key, Object>> INSTANCES = new HashMap<>();
    private static final ReferenceQueue<Object> GONE = new ReferenceQueue<>();
    /** Mixin instances whose handler is running, with their calls (innermost last). */
    private static final Map<Object, Deque<Call>> RUNNING = new IdentityHashMap<>();
    private static final Map<List<Class<?>>, Field[][]> LINKS = new HashMap<>();

    private Mixins() {
    }

    /**
     * Loads a mixin class and registers its handlers. The class is loaded anew with its abstract and @Shadow methods
     * calling the target's, and each {@code (Target) (Object) this} cast giving the target instance.
     */
    public static synchronized void add(String className) {
        if (ADDED.contains(className)) return;
        ADDED.add(className);
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ClassFileLocator locator = ClassFileLocator.ForClassLoader.of(loader);
        TypeDescription type = TypePool.Default.of(locator).describe(className).resolve();
        Class<?> mixin = new ByteBuddy()
                .redefine(type, locator)
                .modifiers(type.getModifiers() & ~Opcodes.ACC_ABSTRACT)
                .method(ElementMatchers.isAbstract().or(ElementMatchers.isAnnotatedWith(Shadow.class)))
                .intercept(InvocationHandlerAdapter.of((self, method, args) -> callShadow(self, method, args)))
                .visit(new AsmVisitorWrapper.ForDeclaredMethods().method(ElementMatchers.any(),
                        (instrumented, method, visitor, context, pool, writerFlags, readerFlags) -> selfCasts(visitor)))
                .make()
                .load(loader, ClassLoadingStrategy.Default.CHILD_FIRST)
                .getLoaded();
        List<String> order = type.getDeclaredMethods().stream().map(MethodDescription::getName).toList();
        List<Method> methods = new ArrayList<>(List.of(mixin.getDeclaredMethods()));
        methods.sort(Comparator.comparingInt(m -> order.indexOf(m.getName())));
        for (Class<?> target : mixin.getAnnotation(Mixin.class).value()) {
            for (Method m : methods) {
                m.setAccessible(true);
                if (m.getAnnotation(Inject.class) instanceof Inject inject) {
                    for (String name : inject.method())
                        for (At at : inject.at())
                            HANDLERS.add(new Handler(target, methodName(name), at.value(), at.target(), m, inject.cancellable(), -1, false));
                } else if (m.getAnnotation(ModifyArg.class) instanceof ModifyArg modify) {
                    for (String name : modify.method())
                        HANDLERS.add(new Handler(target, methodName(name), modify.at().value(), modify.at().target(), m, false, modify.index(), false));
                } else if (m.getAnnotation(ModifyArgs.class) instanceof ModifyArgs modify) {
                    for (String name : modify.method())
                        HANDLERS.add(new Handler(target, methodName(name), modify.at().value(), modify.at().target(), m, false, -1, true));
                }
            }
        }
    }

    /**
     * At the HEAD of {@code method}: runs the @Inject handlers in turn until one cancels. The target method returns at once when
     * the result is cancelled, with {@link CallbackInfoReturnable#getReturnValue()} if it returns a value.
     */
    public static <R> CallbackInfoReturnable<R> head(Object target, String method, Object... args) {
        for (Handler h : handlers(target, method, "HEAD", "")) {
            CallbackInfoReturnable<R> ci = new CallbackInfoReturnable<>(method, h.cancellable(), null);
            run(h, target, withCallback(h.handler(), args, ci));
            if (ci.isCancelled()) return ci;
        }
        return new CallbackInfoReturnable<>(method, false, null);
    }

    /** Where {@code method} returns {@code value}: runs the RETURN and TAIL handlers; returns the value, as they may have set it. */
    public static <R> R returned(Object target, String method, R value, Object... args) {
        List<Handler> at = handlers(target, method, "RETURN", "");
        at.addAll(handlers(target, method, "TAIL", ""));
        for (Handler h : at) {
            CallbackInfoReturnable<R> ci = new CallbackInfoReturnable<>(method, h.cancellable(), value);
            run(h, target, withCallback(h.handler(), args, ci));
            value = ci.getReturnValue();
            if (ci.isCancelled()) return value;
        }
        return value;
    }

    /** At the end of the void method {@code method}: runs its RETURN and TAIL handlers. */
    public static void tail(Object target, String method, Object... args) {
        returned(target, method, null, args);
    }

    /**
     * Before {@code method} makes the call {@code call} (owner, name and descriptor, as in {@code @At(target)}): runs the
     * @ModifyArg and @ModifyArgs handlers on the call's arguments; returns the arguments to call with.
     */
    public static Object[] invoke(Object target, String method, String call, Object... callArgs) {
        Object[] out = callArgs.clone();
        for (Handler h : handlers(target, method, "INVOKE", call)) {
            if (h.allArgs()) {
                run(h, target, new Object[]{new Args(out)});
                continue;
            }
            int index = h.index() >= 0 ? h.index() : indexOf(out, h.handler().getReturnType());
            int params = h.handler().getParameterCount();
            out[index] = run(h, target, params == out.length && params > 1 ? out.clone() : new Object[]{out[index]});
        }
        return out;
    }

    /** Called by the mixin classes' casts: a mixin instance whose handler is running stands for its target. */
    public static Object self(Object object) {
        Deque<Call> calls = object == null ? null : RUNNING.get(object);
        return calls == null ? object : calls.getLast().target();
    }

    private static String methodName(String name) {
        int paren = name.indexOf('(');
        return paren < 0 ? name : name.substring(0, paren);
    }

    private static List<Handler> handlers(Object target, String method, String point, String call) {
        List<Handler> out = new ArrayList<>();
        for (Handler h : HANDLERS)
            if (h.point().equals(point) && h.method().equals(method) && h.call().equals(call) && h.target().isInstance(target))
                out.add(h);
        return out;
    }

    /** The handler's parameters: the target method's arguments (all, or none) and the callback. */
    private static Object[] withCallback(Method handler, Object[] args, Object callback) {
        int count = handler.getParameterCount() - 1;
        Object[] params = new Object[count + 1];
        System.arraycopy(args, 0, params, 0, Math.min(count, args.length));
        params[count] = callback;
        return params;
    }

    private static int indexOf(Object[] args, Class<?> type) {
        Class<?> boxed = type.isPrimitive() ? java.lang.invoke.MethodType.methodType(type).wrap().returnType() : type;
        int found = -1;
        for (int i = 0; i < args.length; i++) {
            if (boxed.isInstance(args[i])) {
                if (found >= 0) throw new IllegalStateException("@ModifyArg without index: more than one " + type + " argument");
                found = i;
            }
        }
        if (found < 0) throw new IllegalStateException("@ModifyArg: no " + type + " argument");
        return found;
    }

    /** Runs one handler on the target's mixin instance, its linked fields copied in before and the changed ones out after. */
    private static Object run(Handler h, Object target, Object[] params) {
        Object mixin = instance(h.handler().getDeclaringClass(), target);
        Field[][] links = LINKS.computeIfAbsent(List.of(mixin.getClass(), target.getClass()), k -> links(k.get(0), k.get(1)));
        Call call = new Call(target, links, new Object[links.length]);
        copyIn(mixin, call);
        RUNNING.computeIfAbsent(mixin, k -> new ArrayDeque<>()).addLast(call);
        try {
            return h.handler().invoke(mixin, params);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            Deque<Call> calls = RUNNING.get(mixin);
            calls.removeLast();
            if (calls.isEmpty()) RUNNING.remove(mixin);
            copyOut(mixin, call);
        }
    }

    /** A @Shadow (or abstract) method called on a mixin instance: the target's method of the same name and parameters. */
    private static Object callShadow(Object mixin, Method method, Object[] args) throws Throwable {
        Deque<Call> calls = RUNNING.get(mixin);
        if (calls == null) throw new IllegalStateException(method + " called outside a handler");
        Call call = calls.getLast();
        copyOut(mixin, call);
        try {
            for (Class<?> c = call.target().getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Method real = c.getDeclaredMethod(method.getName(), method.getParameterTypes());
                    real.setAccessible(true);
                    return real.invoke(call.target(), args);
                } catch (NoSuchMethodException e) {
                    // declared further up
                }
            }
            throw new NoSuchMethodException(call.target().getClass() + "." + method.getName());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            copyIn(mixin, call);
        }
    }

    /** Pairs of (mixin field, target field): the mixin's @Shadow fields by name, and the fields it inherits from a superclass. */
    private static Field[][] links(Class<?> mixin, Class<?> target) {
        List<Field[]> links = new ArrayList<>();
        for (Class<?> c = mixin; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Field linked = c == mixin ? (f.isAnnotationPresent(Shadow.class) ? field(target, f.getName()) : null) : f;
                if (linked == null) continue;
                f.setAccessible(true);
                linked.setAccessible(true);
                links.add(new Field[]{f, linked});
            }
        }
        return links.toArray(new Field[0][]);
    }

    private static Field field(Class<?> target, String name) {
        for (Class<?> c = target; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new IllegalStateException("@Shadow field " + name + " not found in " + target);
    }

    private static void copyIn(Object mixin, Call call) {
        try {
            for (int i = 0; i < call.links().length; i++) {
                call.copied()[i] = call.links()[i][1].get(call.target());
                call.links()[i][0].set(mixin, call.copied()[i]);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyOut(Object mixin, Call call) {
        try {
            for (int i = 0; i < call.links().length; i++) {
                Object value = call.links()[i][0].get(mixin);
                if (!Objects.equals(value, call.copied()[i])) call.links()[i][1].set(call.target(), value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The mixin class's instance for the target (one per target instance, for @Unique state). */
    private static Object instance(Class<?> mixin, Object target) {
        for (Object gone; (gone = GONE.poll()) != null; ) for (Map<Key, Object> m : INSTANCES.values()) m.remove(gone);
        Map<Key, Object> byTarget = INSTANCES.computeIfAbsent(mixin, k -> new HashMap<>());
        Key key = new Key(target, GONE);
        Object instance = byTarget.get(key);
        if (instance == null) {
            try {
                var constructor = mixin.getDeclaredConstructor();
                constructor.setAccessible(true);
                instance = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create mixin " + mixin.getName(), e);
            }
            byTarget.put(key, instance);
        }
        return instance;
    }

    /** Before each checkcast: {@link #self}, so that {@code (Target) (Object) this} is the target. */
    private static MethodVisitor selfCasts(MethodVisitor visitor) {
        return new MethodVisitor(OpenedClassReader.ASM_API, visitor) {
            @Override
            public void visitTypeInsn(int opcode, String type) {
                if (opcode == Opcodes.CHECKCAST)
                    super.visitMethodInsn(Opcodes.INVOKESTATIC, "org/spongepowered/asm/mixin/Mixins", "self",
                            "(Ljava/lang/Object;)Ljava/lang/Object;", false);
                super.visitTypeInsn(opcode, type);
            }
        };
    }

    /** A weak key compared by identity. */
    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            return o == this || o instanceof Key k && k.get() != null && k.get() == get();
        }
    }
}
