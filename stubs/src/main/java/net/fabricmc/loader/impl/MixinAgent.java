// Stand-in for the Mixin transformer that Fabric Loader runs (SpongePowered Mixin's class patching).
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Java agent that applies the mods' mixins while classes load: run the JVM with
 * {@code -javaagent:sapience-stubs.jar}. Merges each mixin's interfaces, fields, methods and static
 * initialiser into its target and wires @Inject handlers in at HEAD, TAIL or RETURN.
 */
public final class MixinAgent implements ClassFileTransformer, Opcodes {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String INJECT = "Lorg/spongepowered/asm/mixin/injection/Inject;";
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CIR = "org/spongepowered/asm/mixin/injection/callback/CallbackInfoReturnable";

    /** A mixin class as read from its bytes; side null = both sides; refmap = this config's "mappings". */
    private record MixinInfo(byte[] bytes, EnvType side, JsonObject refmap, int defaultRequire) {
    }

    /** A target method's original first instruction and returns, where injections go (never into injected code). */
    private record Points(AbstractInsnNode head, List<AbstractInsnNode> returns) {
    }

    private static final Map<String, List<MixinInfo>> BY_TARGET = new HashMap<>();
    private static final Set<String> MIXIN_CLASSES = new HashSet<>();
    private static volatile boolean active;

    /**
     * Mixin itself is not a Java agent: under Fabric Loader it patches classes through the
     * loader's own class loader. Here a transformer added to the JVM's instrumentation does the
     * patching, so nothing is patched unless the JVM starts with this agent.
     */
    public static void premain(String args, Instrumentation inst) {
        try {
            loadConfigs(ClassLoader.getSystemClassLoader());
        } catch (Throwable t) {
            fail("Could not read the mixin configs", t);
        }
        inst.addTransformer(new MixinAgent());
        active = true;
    }

    /** Whether the JVM was started with this agent. */
    public static boolean isActive() {
        return active;
    }

    private static void fail(String message, Throwable t) {
        // Every failure here only prints and lets startup go on. Mixin itself throws an
        // InjectionError, which stops the game, when an injection finds fewer points than
        // required.
        System.err.println("[MixinAgent] ERROR: " + message);
        if (t != null) {
            t.printStackTrace();
        }
    }

    private static void loadConfigs(ClassLoader loader) throws IOException {
        for (ModContainerImpl mod : FabricLoaderImpl.INSTANCE.getMods()) {
            for (Map.Entry<String, EnvType> config : mod.getMixinConfigs().entrySet()) {
                JsonObject json = readJson(loader, config.getKey());
                if (json == null) {
                    fail("Mixin config " + config.getKey() + " of mod " + mod.getId() + " is not on the class path", null);
                    continue;
                }
                JsonObject refmap = null;
                if (json.has("refmap")) {
                    JsonObject file = readJson(loader, json.get("refmap").getAsString());
                    if (file == null) {
                        fail("Refmap " + json.get("refmap").getAsString() + " is not on the class path", null);
                    } else {
                        refmap = file.getAsJsonObject("mappings");
                    }
                }
                JsonObject injectors = json.getAsJsonObject("injectors");
                int defaultRequire = injectors != null && injectors.has("defaultRequire")
                        ? injectors.get("defaultRequire").getAsInt() : 0;
                String pkg = json.get("package").getAsString();
                for (String list : new String[] {"mixins", "client", "server"}) {
                    if (!json.has(list)) {
                        continue;
                    }
                    EnvType side = list.equals("client") ? EnvType.CLIENT
                            : list.equals("server") ? EnvType.SERVER : config.getValue();
                    for (JsonElement name : json.getAsJsonArray(list)) {
                        String internal = (pkg + "." + name.getAsString()).replace('.', '/');
                        byte[] bytes = readBytes(loader, internal + ".class");
                        if (bytes == null) {
                            fail("Mixin class " + internal + " is not on the class path", null);
                            continue;
                        }
                        MIXIN_CLASSES.add(internal);
                        MixinInfo info = new MixinInfo(bytes, side, refmap, defaultRequire);
                        for (String target : targets(bytes)) {
                            BY_TARGET.computeIfAbsent(target, k -> new ArrayList<>()).add(info);
                        }
                    }
                }
            }
        }
    }

    private static List<String> targets(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
        AnnotationNode mixin = annotation(node.visibleAnnotations, node.invisibleAnnotations, MIXIN);
        List<String> out = new ArrayList<>();
        if (mixin == null) {
            fail(node.name + " is listed as a mixin but has no @Mixin", null);
            return out;
        }
        List<Type> classes = value(mixin, "value");
        List<String> names = value(mixin, "targets");
        if (classes != null) {
            classes.forEach(t -> out.add(t.getInternalName()));
        }
        if (names != null) {
            names.forEach(n -> out.add(n.replace('.', '/')));
        }
        return out;
    }

    private static byte[] readBytes(ClassLoader loader, String resource) throws IOException {
        try (InputStream in = loader.getResourceAsStream(resource)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static JsonObject readJson(ClassLoader loader, String resource) throws IOException {
        byte[] bytes = readBytes(loader, resource);
        return bytes == null ? null : JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
                            byte[] bytes) {
        if (className == null) {
            return null;
        }
        if (MIXIN_CLASSES.contains(className)) {
            // Mixin throws an IllegalClassLoadError here; this stub only prints and lets the mixin
            // class load as an ordinary class.
            fail("Mixin class " + className + " was loaded as a class; mixins must never be referenced directly", null);
            return null;
        }
        List<MixinInfo> mixins = BY_TARGET.get(className);
        if (mixins == null) {
            return null;
        }
        try {
            EnvType side = FabricLoaderImpl.INSTANCE.getEnvironmentType();
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, ClassReader.SKIP_FRAMES);
            // Injections look only at the target's own methods, never at ones merged in from mixins.
            Map<MethodNode, Points> own = new LinkedHashMap<>();
            for (MethodNode m : target.methods) {
                List<AbstractInsnNode> returns = new ArrayList<>();
                for (AbstractInsnNode insn : m.instructions) {
                    if (insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN) {
                        returns.add(insn);
                    }
                }
                own.put(m, new Points(m.instructions.getFirst(), returns));
            }
            boolean changed = false;
            for (MixinInfo mixin : mixins) {
                if (mixin.side() == null || mixin.side() == side) {
                    apply(target, own, mixin);
                    changed = true;
                }
            }
            if (!changed) {
                return null;
            }
            ClassWriter writer = new FrameWriter(loader);
            target.accept(writer);
            return writer.toByteArray();
        } catch (Throwable t) {
            fail("Could not apply mixins to " + className, t);
            return null;
        }
    }

    private static void apply(ClassNode target, Map<MethodNode, Points> own, MixinInfo info) {
        ClassNode mixin = new ClassNode();
        new ClassReader(info.bytes()).accept(mixin, ClassReader.SKIP_FRAMES);
        // Lambda bodies and other synthetic helpers get a mixin-specific name so they can't clash with the target's.
        Set<String> renamed = new HashSet<>();
        for (MethodNode m : mixin.methods) {
            if ((m.access & ACC_SYNTHETIC) != 0) {
                renamed.add(m.name + m.desc);
            }
        }
        Remap remap = new Remap(mixin.name, target.name, renamed,
                "$" + mixin.name.substring(mixin.name.lastIndexOf('/') + 1));
        mixin.methods.forEach(remap::method);
        for (FieldNode f : mixin.fields) {
            f.desc = remap.type(f.desc);
            f.signature = remap.type(f.signature);
        }
        target.version = Math.max(target.version, mixin.version);
        for (String itf : mixin.interfaces) {
            if (!target.interfaces.contains(itf)) {
                target.interfaces.add(itf);
            }
        }
        for (FieldNode f : mixin.fields) {
            // This stub reads no @Shadow or @Unique. A mixin field is dropped whenever the target
            // already has a field of that name, whatever its type, and is added otherwise; Mixin
            // decides this by those annotations.
            if (target.fields.stream().noneMatch(t -> t.name.equals(f.name))) {
                target.fields.add(f);
            }
        }
        List<MethodNode> handlers = new ArrayList<>();
        for (MethodNode m : mixin.methods) {
            // The mixin's constructors are dropped whole, so its field initialisers and
            // instance-initialiser code never run. Mixin itself merges them into each of the
            // target's constructors.
            if (m.name.equals("<init>") || (m.access & ACC_ABSTRACT) != 0) {
                continue;
            }
            if (m.name.equals("<clinit>")) {
                mergeStaticInit(target, m);
                continue;
            }
            if (annotation(m.visibleAnnotations, m.invisibleAnnotations, INJECT) != null) {
                handlers.add(m);
            }
            // A plain mixin method with the target's own signature replaces it.
            target.methods.removeIf(t -> t.name.equals(m.name) && t.desc.equals(m.desc));
            target.methods.add(m);
        }
        // Handlers keep their own names in the target, whereas Mixin renames each merged handler
        // with a unique prefix. Here, two mixins' handlers with the same name and descriptor
        // collide: the second replaces the first, and the first's callbacks then call the second's
        // body.
        for (MethodNode handler : handlers) {
            inject(target, own, handler, info, mixin.name);
        }
    }

    /** Runs the mixin's static initialiser after the target's, in the target's own <clinit>. */
    private static void mergeStaticInit(ClassNode target, MethodNode mixinInit) {
        MethodNode init = target.methods.stream().filter(m -> m.name.equals("<clinit>")).findFirst().orElse(null);
        if (init == null) {
            target.methods.add(mixinInit);
            return;
        }
        LabelNode mixinStart = new LabelNode();
        LabelNode end = new LabelNode();
        for (AbstractInsnNode insn : init.instructions.toArray()) {
            if (insn.getOpcode() == RETURN) {
                init.instructions.set(insn, new JumpInsnNode(GOTO, mixinStart));
            }
        }
        for (AbstractInsnNode insn : mixinInit.instructions.toArray()) {
            if (insn.getOpcode() == RETURN) {
                mixinInit.instructions.set(insn, new JumpInsnNode(GOTO, end));
            }
        }
        init.instructions.add(mixinStart);
        init.instructions.add(mixinInit.instructions);
        init.instructions.add(end);
        init.instructions.add(new InsnNode(RETURN));
        init.tryCatchBlocks.addAll(mixinInit.tryCatchBlocks);
        if (init.localVariables != null && mixinInit.localVariables != null) {
            init.localVariables.addAll(mixinInit.localVariables);
        }
    }

    private static void inject(ClassNode target, Map<MethodNode, Points> own, MethodNode handler, MixinInfo info,
                               String mixinName) {
        AnnotationNode inject = annotation(handler.visibleAnnotations, handler.invisibleAnnotations, INJECT);
        List<String> methods = value(inject, "method");
        List<AnnotationNode> ats = value(inject, "at");
        boolean cancellable = Boolean.TRUE.equals(value(inject, "cancellable"));
        Integer require = value(inject, "require");
        int required = require == null || require < 0 ? info.defaultRequire() : require;
        int count = 0;
        for (String selector : methods) {
            String resolved = selector;
            JsonObject mappings = info.refmap() == null ? null : info.refmap().getAsJsonObject(mixinName);
            if (mappings != null && mappings.has(selector)) {
                resolved = mappings.get(selector).getAsString();
            }
            // "Lowner;name(desc)" or "name(desc)" or "name"; the owner is the target anyway.
            int semi = resolved.indexOf(';');
            int paren = resolved.indexOf('(');
            if (resolved.startsWith("L") && semi >= 0 && (paren < 0 || semi < paren)) {
                resolved = resolved.substring(semi + 1);
                paren = resolved.indexOf('(');
            }
            String name = paren < 0 ? resolved : resolved.substring(0, paren);
            String desc = paren < 0 ? null : resolved.substring(paren);
            for (Map.Entry<MethodNode, Points> e : own.entrySet()) {
                MethodNode m = e.getKey();
                if (m.name.equals(name) && (desc == null || m.desc.equals(desc))
                        && (m.access & (ACC_SYNTHETIC | ACC_BRIDGE | ACC_ABSTRACT | ACC_NATIVE)) == 0) {
                    for (AnnotationNode at : ats) {
                        count += injectAt(target.name, m, e.getValue(), handler, value(at, "value"), cancellable);
                    }
                }
            }
        }
        if (count < required) {
            fail("Critical injection failure: @Inject " + mixinName + "." + handler.name + " for " + methods
                    + " found " + count + " injection point(s) in " + target.name + ", " + required + " required", null);
        }
    }

    private static int injectAt(String owner, MethodNode m, Points original, MethodNode handler, String at,
                                boolean cancellable) {
        List<AbstractInsnNode> points;
        if (at.equals("HEAD")) {
            points = List.of(original.head());
        } else if (at.equals("RETURN")) {
            points = original.returns();
        } else if (at.equals("TAIL")) {
            List<AbstractInsnNode> returns = original.returns();
            points = returns.isEmpty() ? returns : List.of(returns.get(returns.size() - 1));
        } else {
            // Only HEAD, RETURN and TAIL are supported, where Mixin also has INVOKE, FIELD and
            // other points. This exception reaches transform's catch, so the whole target class
            // then loads without any of its mixins.
            throw new IllegalArgumentException("Unsupported @At(\"" + at + "\") on " + handler.name);
        }
        for (AbstractInsnNode point : points) {
            m.instructions.insertBefore(point, callback(owner, m, handler, cancellable, !at.equals("HEAD")));
        }
        return points.size();
    }

    /** Code that builds the CallbackInfo, calls the handler and returns early if the handler cancelled. */
    private static InsnList callback(String owner, MethodNode m, MethodNode handler, boolean cancellable,
                                     boolean atReturn) {
        Type ret = Type.getReturnType(m.desc);
        boolean isVoid = ret.getSort() == Type.VOID;
        String ciType = isVoid ? CI : CIR;
        Type[] targetArgs = Type.getArgumentTypes(m.desc);
        Type[] handlerArgs = Type.getArgumentTypes(handler.desc);
        boolean withArgs = handlerArgs.length == targetArgs.length + 1;
        boolean fits = (handlerArgs.length == 1 || withArgs
                && Arrays.equals(Arrays.copyOf(handlerArgs, targetArgs.length), targetArgs))
                && handlerArgs[handlerArgs.length - 1].getDescriptor().equals("L" + ciType + ";");
        boolean handlerStatic = (handler.access & ACC_STATIC) != 0;
        if (!fits || !handlerStatic && (m.access & ACC_STATIC) != 0) {
            throw new IllegalStateException("Handler " + handler.name + handler.desc + " does not fit " + m.name + m.desc
                    + ": it must take all of the target's arguments or none, then a " + ciType);
        }
        InsnList code = new InsnList();
        int retVar = -1;
        if (atReturn && !isVoid) {
            retVar = m.maxLocals;
            m.maxLocals += ret.getSize();
            code.add(new VarInsnNode(ret.getOpcode(ISTORE), retVar));
        }
        int ciVar = m.maxLocals++;
        code.add(new TypeInsnNode(NEW, ciType));
        code.add(new InsnNode(DUP));
        code.add(new LdcInsnNode(m.name));
        code.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
        if (retVar >= 0) {
            code.add(new VarInsnNode(ret.getOpcode(ILOAD), retVar));
            String wrapper = wrapper(ret);
            if (wrapper != null) {
                code.add(new MethodInsnNode(INVOKESTATIC, wrapper, "valueOf",
                        "(" + ret.getDescriptor() + ")L" + wrapper + ";", false));
            }
            code.add(new MethodInsnNode(INVOKESPECIAL, ciType, "<init>", "(Ljava/lang/String;ZLjava/lang/Object;)V", false));
        } else {
            code.add(new MethodInsnNode(INVOKESPECIAL, ciType, "<init>", "(Ljava/lang/String;Z)V", false));
        }
        code.add(new VarInsnNode(ASTORE, ciVar));
        if (!handlerStatic) {
            code.add(new VarInsnNode(ALOAD, 0));
        }
        if (withArgs) {
            int slot = (m.access & ACC_STATIC) != 0 ? 0 : 1;
            for (Type arg : targetArgs) {
                code.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
                slot += arg.getSize();
            }
        }
        code.add(new VarInsnNode(ALOAD, ciVar));
        int invoke = handlerStatic ? INVOKESTATIC : (handler.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
        code.add(new MethodInsnNode(invoke, owner, handler.name, handler.desc, false));
        if (cancellable) {
            LabelNode carryOn = new LabelNode();
            code.add(new VarInsnNode(ALOAD, ciVar));
            code.add(new MethodInsnNode(INVOKEVIRTUAL, CI, "isCancelled", "()Z", false));
            code.add(new JumpInsnNode(IFEQ, carryOn));
            if (!isVoid) {
                code.add(new VarInsnNode(ALOAD, ciVar));
                code.add(new MethodInsnNode(INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;", false));
                String wrapper = wrapper(ret);
                code.add(new TypeInsnNode(CHECKCAST, wrapper != null ? wrapper : ret.getInternalName()));
                if (wrapper != null) {
                    code.add(new MethodInsnNode(INVOKEVIRTUAL, wrapper, ret.getClassName() + "Value",
                            "()" + ret.getDescriptor(), false));
                }
            }
            code.add(new InsnNode(ret.getOpcode(IRETURN)));
            code.add(carryOn);
        }
        if (retVar >= 0) {
            code.add(new VarInsnNode(ret.getOpcode(ILOAD), retVar));
        }
        return code;
    }

    private static String wrapper(Type primitive) {
        switch (primitive.getSort()) {
            case Type.BOOLEAN: return "java/lang/Boolean";
            case Type.CHAR: return "java/lang/Character";
            case Type.BYTE: return "java/lang/Byte";
            case Type.SHORT: return "java/lang/Short";
            case Type.INT: return "java/lang/Integer";
            case Type.FLOAT: return "java/lang/Float";
            case Type.LONG: return "java/lang/Long";
            case Type.DOUBLE: return "java/lang/Double";
            default: return null;
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> list : Arrays.asList(visible, invisible)) {
            if (list != null) {
                for (AnnotationNode a : list) {
                    if (a.desc.equals(desc)) {
                        return a;
                    }
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T value(AnnotationNode annotation, String key) {
        if (annotation.values != null) {
            for (int i = 0; i < annotation.values.size(); i += 2) {
                if (annotation.values.get(i).equals(key)) {
                    return (T) annotation.values.get(i + 1);
                }
            }
        }
        return null;
    }

    /** Rewrites a mixin's references to itself into references to the target (so `this` is the target). */
    private record Remap(String from, String to, Set<String> renamed, String suffix) {
        String type(String s) {
            return s == null ? null : s.equals(from) ? to : s.replace("L" + from + ";", "L" + to + ";");
        }

        String name(String owner, String name, String desc) {
            return owner.equals(from) && renamed.contains(name + desc) ? name + suffix : name;
        }

        Object constant(Object c) {
            if (c instanceof Type t) {
                return Type.getType(type(t.getDescriptor()));
            }
            if (c instanceof Handle h) {
                return new Handle(h.getTag(), type(h.getOwner()), name(h.getOwner(), h.getName(), h.getDesc()),
                        type(h.getDesc()), h.isInterface());
            }
            return c;
        }

        void method(MethodNode m) {
            m.name = name(from, m.name, m.desc);
            m.desc = type(m.desc);
            m.signature = type(m.signature);
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof FieldInsnNode f) {
                    f.owner = type(f.owner);
                    f.desc = type(f.desc);
                } else if (insn instanceof MethodInsnNode call) {
                    call.name = name(call.owner, call.name, call.desc);
                    call.owner = type(call.owner);
                    call.desc = type(call.desc);
                } else if (insn instanceof TypeInsnNode t) {
                    t.desc = type(t.desc);
                } else if (insn instanceof LdcInsnNode ldc) {
                    ldc.cst = constant(ldc.cst);
                } else if (insn instanceof InvokeDynamicInsnNode indy) {
                    indy.desc = type(indy.desc);
                    indy.bsm = (Handle) constant(indy.bsm);
                    for (int i = 0; i < indy.bsmArgs.length; i++) {
                        indy.bsmArgs[i] = constant(indy.bsmArgs[i]);
                    }
                } else if (insn instanceof MultiANewArrayInsnNode array) {
                    array.desc = type(array.desc);
                }
            }
            if (m.localVariables != null) {
                for (LocalVariableNode v : m.localVariables) {
                    v.desc = type(v.desc);
                    v.signature = type(v.signature);
                }
            }
            for (TryCatchBlockNode block : m.tryCatchBlocks) {
                block.type = type(block.type);
            }
        }
    }

    /** Computes stack frames reading superclasses from class-file resources, never loading a class. */
    private static final class FrameWriter extends ClassWriter {
        private final ClassLoader loader;

        FrameWriter(ClassLoader loader) {
            super(COMPUTE_FRAMES);
            this.loader = loader != null ? loader : ClassLoader.getSystemClassLoader();
        }

        @Override
        protected String getCommonSuperClass(String a, String b) {
            List<String> chain = new ArrayList<>();
            for (String c = a; c != null; c = superName(c)) {
                chain.add(c);
            }
            for (String c = b; c != null; c = superName(c)) {
                if (chain.contains(c)) {
                    return c;
                }
            }
            // Interfaces and classes that can't be read meet at Object, which the verifier accepts for them.
            return "java/lang/Object";
        }

        private String superName(String name) {
            try (InputStream in = loader.getResourceAsStream(name + ".class")) {
                if (in == null) {
                    return null;
                }
                ClassReader reader = new ClassReader(in);
                return (reader.getAccess() & ACC_INTERFACE) != 0 ? null : reader.getSuperName();
            } catch (IOException e) {
                return null;
            }
        }
    }
}
